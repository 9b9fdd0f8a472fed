/*
 * Returned from a Compose DisposableEffect so that, when the effect leaves composition or
 * restarts, the observer is detached from the owner's lifecycle.
 */
package com.belbenix.popplayer.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
