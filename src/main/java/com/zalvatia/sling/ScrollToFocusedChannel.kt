/*
 * Launches an animated scroll so the focused channel lands first, treating list positions modulo
 * channelCount, so channelCount must be positive.
 */
package com.zalvatia.sling

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.scrollToFocusedChannel(
    listState: LazyListState,
    channelCount: Int,
    focusedChannelIndex: Int
) {
    launch {
        val firstVisibleItemIndex = listState.firstVisibleItemIndex
        val currentChannelIndex = firstVisibleItemIndex % channelCount
        if (currentChannelIndex != focusedChannelIndex) {
            // Example: 10 channels, first visible 23 (channel 3), focused 1: forward is 8, back is
            // 2, so target is 21. On a tie, forward wins.
            val scrollForward = (focusedChannelIndex - currentChannelIndex + channelCount) % channelCount
            val scrollBack = (currentChannelIndex - focusedChannelIndex + channelCount) % channelCount
            val targetIndex = if (scrollForward <= scrollBack) {
                firstVisibleItemIndex + scrollForward
            } else {
                firstVisibleItemIndex - scrollBack
            }
            listState.animateScrollToItem(targetIndex)
        }
    }
}
