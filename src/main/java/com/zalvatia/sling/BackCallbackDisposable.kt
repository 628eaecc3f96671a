/*
 * Removes the wrapped back-press callback when its Compose disposable effect leaves, so it stops
 * catching back presses.
 */
package com.zalvatia.sling

import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.DisposableEffectResult

class BackCallbackDisposable(private val backCallback: OnBackPressedCallback) : DisposableEffectResult {
    override fun dispose() { backCallback.remove() }
}
