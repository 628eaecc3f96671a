/*
 * Turns text-track selection on or off for an ExoPlayer to match the subtitle flag, keeping its
 * other track settings. A null player or a non-ExoPlayer is left unchanged.
 */
package com.zalvatia.sling

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

fun applySubtitleTrackSelection(
    player: Player?,
    subtitlesEnabled: MutableState<Boolean>
) {
    (player as? ExoPlayer)?.let { exoPlayer ->
        // Text tracks are disabled while subtitles are turned off
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled.value)
            .build()
    }
}
