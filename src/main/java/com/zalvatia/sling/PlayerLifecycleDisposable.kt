/*
 * Cleans up when its Compose disposable effect leaves. It first detaches the lifecycle observer,
 * then releases the player. A null player only skips the release.
 */
package com.zalvatia.sling

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player

class PlayerLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: Player?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        player?.release()
    }
}
