/*
 * Maps vertical drag gestures onto the focused channel index and shows the channel switcher when a
 * drag starts. Drag distance builds up in totalDrag. Each full slot crossed moves focus by one
 * channel and wraps at both ends. Slot size depends on how large each single drag step is.
 */
package com.zalvatia.sling

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ChannelSwitcherDragHandler(
    private val showChannelSwitcher: MutableState<Boolean>,
    private val channelSwitcherItemHeightPx: Float,
    private val scrollFactorFast: Float,
    private val scrollFactorMedium: Float,
    private val scrollFactorSlow: Float,
    private val channels: List<Channel>,
    private val focusedChannelIndex: MutableIntState
) {
    /**
     * Suspends while it detects drags on the given pointer scope. totalDrag is reset at each drag
     * start, so distance left over from one gesture never carries into the next.
     */
    suspend fun invoke(scope: PointerInputScope) {
        var totalDrag = 0f
        scope.detectVerticalDragGestures(
            onDragStart = {
                totalDrag = 0f
                showChannelSwitcher.value = true
            },
            onVerticalDrag = { _: PointerInputChange, dragAmount: Float ->
                val currentScrollFactor = when {
                    // Example with an item height of 100px: a step over 150px picks the fast
                    // factor, a step over 50px the medium one, and anything else the slow one. The
                    // slot is the height divided by the factor, so a larger factor needs less drag
                    // per channel.
                    kotlin.math.abs(dragAmount) > channelSwitcherItemHeightPx * 1.5f -> scrollFactorFast
                    kotlin.math.abs(dragAmount) > channelSwitcherItemHeightPx * 0.5f -> scrollFactorMedium
                    else -> scrollFactorSlow
                }
                // Each slotSize of accumulated drag moves the focus by one channel
                val slotSize = channelSwitcherItemHeightPx / currentScrollFactor
                totalDrag -= dragAmount
                while (totalDrag > slotSize) {
                    // With no channels the index stays as it is, but totalDrag still drains, so
                    // the loop ends.
                    if (channels.isNotEmpty()) {
                        // Dragging up gives a negative dragAmount, so totalDrag grows and focus
                        // moves forward. The modulo wraps the last channel back to 0.
                        focusedChannelIndex.intValue = (focusedChannelIndex.intValue + 1) % channels.size
                    }
                    totalDrag -= slotSize
                }
                while (totalDrag < -slotSize) {
                    if (channels.isNotEmpty()) {
                        // Adding channels.size before the modulo keeps the index non-negative; for
                        // example, index 0 of 5 becomes 4.
                        focusedChannelIndex.intValue = (focusedChannelIndex.intValue - 1 + channels.size) % channels.size
                    }
                    totalDrag += slotSize
                }
            }
        )
    }
}
