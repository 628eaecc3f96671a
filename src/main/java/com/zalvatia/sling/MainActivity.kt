/*
 * Shows a grid of channel cards and, once one is clicked, a full-screen player for it.
 * ChannelLoader fills the channels and isLoading states, and setContent reads them with
 * playingChannel, so any change recomposes into the loading text, the grid or the player. A card
 * click sets playingChannel, and the player's back action clears it. The player screen reaches the
 * shared HTTP client and the intent's token through this activity.
 */
package com.zalvatia.sling

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {
    /**
     * Shared HTTP client: the player screen's HLS data source uses it, and GridTest replaces this
     * field by reflection, so its name and type must stay as they are.
     */
    val client = OkHttpClient()
    // The guide carries many keys that the model does not declare.
    val json = Json { ignoreUnknownKeys = true }
    /** The user's token, used by the loader and the player: the launching intent's extra, else the placeholder. */
    val token: String get() = intent.getStringExtra(EXTRA_TOKEN) ?: "YOUR_JWT_TOKEN"

    private val channels = mutableStateOf<List<Channel>>(emptyList())
    /**
     * Starts true so the loading text shows until ChannelLoader clears it.
     */
    private val isLoading = mutableStateOf(true)
    /**
     * Holds channel codes, not Channel objects; toggleFavorite assigns a whole new set, so the
     * state change is seen and the cards recompose.
     */
    private val favoriteChannels = mutableStateOf<Set<String>>(emptySet())
    /**
     * When non-null the whole screen becomes the player, ahead of both the loading text and the
     * grid.
     */
    private val playingChannel = mutableStateOf<Channel?>(null)
    /** The player of the open player screen, if any. */
    internal var player: ExoPlayer? = null

    // The guide request blocks, so it runs off the main thread.
    suspend fun getChannels(token: String): List<Channel> =
        withContext(Dispatchers.IO) { fetchChannels(this@MainActivity, token) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loader is started before setContent and reports only through the two states it is
        // handed.
        ChannelLoader(this, channels, isLoading).load()
        setContent {
            val items = channels.value
            val playing = playingChannel.value
            when {
                // The start index is the playing channel's position in the current list; the back
                // action sets playingChannel to null, which shows the grid again.
                playing != null -> VideoPlayerScreen(this, items, items.indexOf(playing), token) { playingChannel.value = null }
                isLoading.value -> Text("Loading channels…", color = Color.White)
                else -> LazyVerticalGrid(GridCells.Adaptive(160.dp)) {
                    // Keys are channel codes, and lazy grid keys must be unique; GridTest shows
                    // fetchChannels keeping only the first tile for each code, even an empty one.
                    items(
                        items.size,
                        ItemKeyFunction(Channel::code, items),
                        ItemSpanFunction({ GridItemSpan(1) }, items),
                        NullItemKey
                    ) { index ->
                        ChannelGridItemContent(items, favoriteChannels.value, this@MainActivity, ::toggleFavorite) {
                            playingChannel.value = it
                        }(this, index)
                    }
                }
            }
        }
    }

    private fun toggleFavorite(code: String) {
        val favorites = favoriteChannels.value
        // Example: an empty set toggled with NEWS1 gives {NEWS1}, and toggling NEWS1 again gives
        // the empty set.
        favoriteChannels.value = if (code in favorites) favorites - code else favorites + code
    }

    @Composable
    fun ChannelCard(channel: Channel, isFavorite: Boolean, onFavoriteToggle: (String) -> Unit, onClick: () -> Unit) {
        // parseColor throws on text it cannot read, so channel.color must be a colour string such
        // as the #FF000000 that fetchChannels falls back to.
        Card(
            onClick = onClick,
            modifier = Modifier.padding(8.dp),
            colors = CardDefaults.cardColors(containerColor = Color(android.graphics.Color.parseColor(channel.color)))
        ) {
            Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(model = channel.logo, contentDescription = channel.title, modifier = Modifier.size(64.dp))
                Text(channel.title, color = Color.White)
                TextButton(onClick = { onFavoriteToggle(channel.code) }) {
                    Text(if (isFavorite) "★ Favourite" else "☆ Add to favourites", color = Color.White)
                }
            }
        }
    }

    companion object {
        const val EXTRA_TOKEN = "token"
    }
}
