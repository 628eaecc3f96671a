/*
 * Three seconds after the switcher is shown, makes its focused channel the current one and then
 * hides the switcher. If the switcher is hidden at call time, nothing changes.
 */
package com.zalvatia.sling

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun syncChannelSwitcherSelection(
    showChannelSwitcher: MutableState<Boolean>,
    focusedChannelIndex: MutableIntState,
    currentChannelIndex: MutableState<Int>
) {
    if (!showChannelSwitcher.value) return
    delay(3000)
    // The current index is written only when it differs from the focus.
    if (focusedChannelIndex.intValue != currentChannelIndex.value) {
        currentChannelIndex.value = focusedChannelIndex.intValue
    }
    showChannelSwitcher.value = false
}
