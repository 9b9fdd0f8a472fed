/*
 * Ends a playback session when the effect is disposed: saves watch progress, then stops and
 * releases the player, so position and duration must be read first.
 */
package com.belbenix.popplayer.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.belbenix.popplayer.data.WatchProgressStore

internal class SaveProgressDisposable(
    private val player: ExoPlayer,
    private val contentKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        val position = player.currentPosition
        val duration = player.duration
        // Skips saving while duration is unknown or zero, because Media3 reports an unset duration
        // as a negative value.
        if (duration > 0) WatchProgressStore.saveProgress(contentKey, position, duration)
        player.playWhenReady = false
        player.pause()
        player.stop()
        player.clearMediaItems()
        player.release()
    }
}
