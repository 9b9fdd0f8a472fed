/*
 * Copies ExoPlayer events into caller-owned Compose state and falls back through a list of stream
 * URLs on errors. Callbacks update the playing, buffering, duration and position values, and
 * reaching the end marks contentKey as watched. The attempt counter is shared with the caller,
 * which reads errorMessageState to show the final failure.
 */
package com.belbenix.popplayer.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.belbenix.popplayer.data.WatchProgressStore

internal class VodPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val contentKey: String,
    private val isBufferingState: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val positionState: MutableLongState,
    private val attempt: MutableIntState,
    private val streamUrls: List<String>,
    private val startPosition: Long,
    private val errorMessageState: MutableState<String?>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        isBufferingState.value = playbackState == Player.STATE_BUFFERING
        // Duration is read only once the player is ready, and it is clamped to 0 because an unset
        // duration is negative.
        if (playbackState == Player.STATE_READY) durationState.longValue = player.duration.coerceAtLeast(0L)
        if (playbackState == Player.STATE_ENDED) {
            WatchProgressStore.markWatched(contentKey)
            // Sets the position to the full duration so progress shows as complete when playback
            // ends.
            positionState.longValue = durationState.longValue
        }
    }

    /**
     * Each error moves to the next URL in streamUrls. The attempt counter lives in a shared state,
     * so the index survives across errors. Once every URL has failed, the message is shown and
     * buffering is cleared.
     */
    override fun onPlayerError(error: PlaybackException) {
        attempt.intValue += 1
        // Example with three URLs and attempt starting at 0: the first two errors load URLs 1 and
        // 2. The third error makes attempt 3, which fails this check and shows the message.
        if (attempt.intValue < streamUrls.size) {
            player.setMediaItem(MediaItem.fromUri(streamUrls[attempt.intValue]))
            player.prepare()
            // Resumes the fallback stream at the original start position instead of playing it
            // from the beginning.
            if (startPosition > 0L) player.seekTo(startPosition)
            player.play()
        } else {
            errorMessageState.value = "Não foi possível reproduzir este conteúdo."
            isBufferingState.value = false
        }
    }
}
