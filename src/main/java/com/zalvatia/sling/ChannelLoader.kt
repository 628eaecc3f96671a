/*
 * Loads the channel list in the background and publishes it to Compose state. load starts a
 * coroutine on the activity's lifecycle scope and fetches channels with the activity's token. It
 * stores the result and clears the loading flag; a failed fetch is logged and only clears the
 * flag.
 */
package com.zalvatia.sling

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ChannelLoader(
    private val activity: MainActivity,
    channelsState: MutableState<List<Channel>>,
    isLoadingState: MutableState<Boolean>
) {
    /**
     * Assigning here writes through to the shared MutableState, so UI reading it recomposes.
     */
    private var channels by channelsState
    private var isLoading by isLoadingState

    fun load() {
        activity.lifecycleScope.launch {
            try {
                channels = activity.getChannels(
                    activity.token
                )

                isLoading = false

                Log.d(
                    "MainActivity",
                    "Channels loaded: ${channels.size}"
                )
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to get channels", e)

                // On failure, channels keeps its previous value.
                isLoading = false
            }
        }
    }
}
