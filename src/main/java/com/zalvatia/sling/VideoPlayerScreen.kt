/*
 * Plays one channel's HLS stream under Widevine DRM and lets the user move to others with keys,
 * drags or a cycling side list. A change of channel restarts loadVideoStream, and its answer in
 * streamInfo builds a new ExoPlayer, which the player effect registers with the activity and the
 * lifecycle. Keys and drags open the switcher and move focusedChannelIndex, and each move restarts
 * syncChannelSwitcherSelection; the tests expect the focused channel to play about three seconds
 * later.
 */
package com.zalvatia.sling

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.hls.HlsMediaSource

/**
 * Passed in pixels to the drag handler and used as each list row's height, so drag distances and
 * drawn rows share one measure.
 */
private val switcherItemHeight = 96.dp

/** Plays channels[startIndex] and lets the user switch channels; onBack returns to the grid. */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun VideoPlayerScreen(activity: MainActivity, channels: List<Channel>, startIndex: Int, token: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentChannelIndex = remember { mutableStateOf(startIndex) }
    // The highlighted switcher row, moved by the key and drag handlers; it stays apart from the
    // playing channel until the selection is synced.
    val focusedChannelIndex = remember { mutableIntStateOf(startIndex) }
    val showChannelSwitcher = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val subtitlesEnabled = remember { mutableStateOf(false) }
    // Null until loadVideoStream answers; PlayerTest shows a token without a prof claim leaving it
    // null, so no player is built.
    val streamInfo = remember { mutableStateOf<StreamAuthResponse?>(null) }
    val focusRequester = remember { FocusRequester() }
    val channel = channels[currentChannelIndex.value]

    // Keyed on the code, so switching channel cancels a pending load and starts one for the new
    // channel.
    LaunchedEffect(channel.code) { loadVideoStream(token, channel.code, streamInfo) }
    // Rebuilt whenever streamInfo changes and null while it is null; the previous player stays
    // with the earlier DisposableEffect run until that run is disposed.
    val player = remember(streamInfo.value) {
        streamInfo.value?.let { response ->
            val drm = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(SlingDrmCallback(response.jwt, channel.code))
            ExoPlayer.Builder(context).build().apply {
                // Playlist and segments load through the activity's OkHttp client, and the DRM
                // provider always returns the one manager built above.
                setMediaSource(
                    HlsMediaSource.Factory(OkHttpDataSource.Factory(activity.client))
                        .setDrmSessionManagerProvider { drm }
                        .createMediaSource(MediaItem.fromUri(response.m3u8_url))
                )
                prepare()
                playWhenReady = true
            }
        }
    }
    // Runs again for each new player, including null; activity.player is the field PlayerDriver
    // reads in the tests.
    DisposableEffect(player) {
        activity.player = player
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> player?.pause()
                Lifecycle.Event.ON_RESUME -> player?.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Disposal, on a player change or when the screen leaves composition, goes to
        // PlayerLifecycleDisposable with this run's observer and player.
        PlayerLifecycleDisposable(lifecycleOwner, observer, player)
    }
    // Registered once per screen; PlayerTest expects the first back to close an open switcher and
    // the next back to call onBack.
    DisposableEffect(Unit) {
        val backCallback = VideoPlayerBackCallback(onBack, showChannelSwitcher)
        activity.onBackPressedDispatcher.addCallback(backCallback)
        BackCallbackDisposable(backCallback)
    }
    LaunchedEffect(showControls.value) { autoHideControls(showControls) }
    LaunchedEffect(player, subtitlesEnabled.value) { applySubtitleTrackSelection(player, subtitlesEnabled) }
    LaunchedEffect(showChannelSwitcher.value, focusedChannelIndex.intValue) {
        // Keys come back to the player once the switcher, which takes focus while shown, closes.
        if (!showChannelSwitcher.value) focusRequester.requestFocus()
        syncChannelSwitcherSelection(showChannelSwitcher, focusedChannelIndex, currentChannelIndex)
    }

    // Rebuilt on each recomposition so it holds the current player; with the switcher hidden Left
    // and Right seek, and while it is shown Right is ignored and Left closes it.
    val keyHandler = ChannelSwitcherKeyHandler(channels, player, showChannelSwitcher, focusedChannelIndex)
    // focusRequester comes before focusable so that requestFocus lands on this box and onKeyEvent
    // receives the keys.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyHandler.onKeyEvent(it.nativeKeyEvent) }
            .pointerInput(Unit) { detectTapGestures { showControls.value = true } }
            .pointerInput(channels) {
                ChannelSwitcherDragHandler(
                    showChannelSwitcher, switcherItemHeight.toPx(), 3f, 2f, 1f, channels, focusedChannelIndex
                ).invoke(this)
            }
    ) {
        // The update block hands the surface to whichever player is current and does nothing while
        // there is none.
        AndroidView(factory = ::SurfaceView, modifier = Modifier.fillMaxSize()) { player?.setVideoSurfaceView(it) }
        if (showControls.value) {
            Row(Modifier.align(Alignment.BottomCenter), verticalAlignment = Alignment.CenterVertically) {
                Text("${channel.title}   Subtitles", color = Color.White)
                Switch(subtitlesEnabled.value, { subtitlesEnabled.value = it })
            }
        }
        if (showChannelSwitcher.value) {
            val choose = { chosen: Channel ->
                currentChannelIndex.value = channels.indexOf(chosen)
                showChannelSwitcher.value = false
            }
            Row(Modifier.fillMaxHeight().background(Color.Black.copy(alpha = 0.6f))) {
                ChannelSwitcher(channels, choose, initialChannelIndex = focusedChannelIndex.intValue)
                // The cycling list starts in its middle so that it can follow the focus either way.
                val listState = rememberLazyListState(channels.size * 500 + focusedChannelIndex.intValue)
                LaunchedEffect(focusedChannelIndex.intValue) {
                    scrollToFocusedChannel(listState, channels.size, focusedChannelIndex.intValue)
                }
                LazyColumn(Modifier.width(120.dp), listState) {
                    // A thousand copies of the list, mapped back by modulo; with three channels
                    // and focus 1 the list starts at 1501, and 1501 % 3 is 1.
                    items(channels.size * 1000) { index ->
                        val item = channels[index % channels.size]
                        ChannelItem(item, index % channels.size == focusedChannelIndex.intValue, switcherItemHeight) { choose(item) }
                    }
                }
            }
        }
    }
}
