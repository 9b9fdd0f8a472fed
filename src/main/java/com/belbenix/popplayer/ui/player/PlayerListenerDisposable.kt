/*
 * Returned from a DisposableEffect; on dispose it unregisters the VodPlayerListener, so player
 * callbacks stop writing to its Compose state.
 */
package com.belbenix.popplayer.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: VodPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
