/*
 * Turns D-pad key presses into channel switcher navigation and seeking. Up and down open the
 * switcher and move the focused index with wrap-around. Left closes the switcher, or seeks back
 * when it is hidden. Right seeks forward only while the switcher is hidden. Returning true marks
 * the event as consumed.
 */
package com.zalvatia.sling

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class ChannelSwitcherKeyHandler(
    private val channels: List<Channel>,
    private val player: Player?,
    private val showChannelSwitcher: MutableState<Boolean>,
    private val focusedChannelIndex: MutableIntState
) {
    fun onKeyEvent(event: android.view.KeyEvent): Boolean {
        // Only key-down events are handled; all others return false and are left to other
        // handlers.
        if (event.action != android.view.KeyEvent.ACTION_DOWN) return false
        return when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                showChannelSwitcher.value = true
                // With 5 channels, index 0 wraps to 4.
                focusedChannelIndex.intValue = (focusedChannelIndex.intValue - 1 + channels.size) % channels.size
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                showChannelSwitcher.value = true
                focusedChannelIndex.intValue = (focusedChannelIndex.intValue + 1) % channels.size
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (showChannelSwitcher.value) {
                    showChannelSwitcher.value = false
                } else {
                    player?.seekBack()
                }
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right is still consumed while the switcher is open, so there it does nothing.
                if (!showChannelSwitcher.value) {
                    player?.seekForward()
                }
                true
            }
            else -> false
        }
    }
}
