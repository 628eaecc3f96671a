/*
 * Hides the player controls three seconds after the call, but only if they were showing when it
 * was called.
 */
package com.zalvatia.sling

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun autoHideControls(
    showControls: MutableState<Boolean>
) {
    if (showControls.value) {
        delay(3000) // 3 seconds
        showControls.value = false
    }
}
