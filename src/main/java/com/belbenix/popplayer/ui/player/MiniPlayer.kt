package com.belbenix.popplayer.ui.player

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Minimal in-app player
 * - Single ExoPlayer; rebound when URLs change
 * - No auto-advance; on error, try next URL if provided
 * - Mutes when the lifecycle pauses or stops; stops when there are no URLs
 */
@Composable
fun MiniPlayer(
    streamUrls: List<String>,
    modifier: Modifier = Modifier,
    showControls: Boolean = true
) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Build ONE ExoPlayer for composition lifetime
    val exo = remember {
        ExoPlayer.Builder(ctx).build().apply {
            playWhenReady = true
        }
    }
    val latestUrls by rememberUpdatedState(streamUrls)

    // Bind/unbind when URLs change
    LaunchedEffect(streamUrls) {
        val urls = streamUrls
        if (urls.isEmpty()) {
            hardStop(exo)
        } else {
            // Always start from the first candidate when a new set arrives
            hardStop(exo) // ensure clean state
            startFrom(exo, urls)
        }
    }

    // Drive fallbacks on error
    DisposableEffect(streamUrls) {
        // The counter restarts at 0 whenever a new list arrives, which matches the LaunchedEffect
        // starting playback from the first URL.
        var currentIndex = 0
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Each error moves to the next candidate. Once the list is used up, the player is
                // cleared and stays silent, and the counter goes back to 0 for the restart from
                // the first URL on resume.
                currentIndex++
                if (currentIndex < streamUrls.size) {
                    startFrom(exo, streamUrls, currentIndex)
                } else {
                    currentIndex = 0
                    hardStop(exo) // out of fallbacks -> silence
                }
            }
        }
        exo.addListener(listener)
        onDispose { exo.removeListener(listener) }
    }

    // Mute on lifecycle pause/stop; resume playback on resume
    DisposableEffect(lifecycleOwner, exo) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    silence(exo)
                }
                Lifecycle.Event.ON_RESUME -> {
                    // Re-start only if we still have URLs
                    val urls = latestUrls
                    if (urls.isNotEmpty()) {
                        exo.volume = 1f
                        exo.playWhenReady = true
                        // A zero item count means hardStop already ran, for example after every
                        // URL failed, so playback restarts from the first URL instead of resuming.
                        if (exo.mediaItemCount == 0) startFrom(exo, urls) else exo.play()
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // The observer is removed before release so no later lifecycle event reaches a
            // released player.
            lifecycleOwner.lifecycle.removeObserver(observer)
            hardStop(exo)
            exo.release()
        }
    }

    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                player = exo
                useController = showControls
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                isFocusable = false
                isFocusableInTouchMode = false
                isClickable = false
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
        },
        modifier = modifier,
        update = { view ->
            view.player = exo
            view.useController = showControls
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
    )
}

/** Mute + pause without touching the current queue. */
private fun silence(exo: ExoPlayer) {
    exo.playWhenReady = false
    exo.volume = 0f
    exo.pause()
}

/** Clear queue and state completely. */
private fun hardStop(exo: ExoPlayer) {
    silence(exo)
    exo.stop()
    // Clearing the queue leaves mediaItemCount at 0, which the resume path checks.
    exo.clearMediaItems()
}

/** Play from [startIndex] if available; otherwise hard stop. */
private fun startFrom(exo: ExoPlayer, urls: List<String>, startIndex: Int = 0) {
    if (urls.isEmpty() || startIndex >= urls.size) {
        hardStop(exo)
        return
    }
    // silence sets the volume to 0, so every start has to restore it.
    exo.volume = 1f
    exo.playWhenReady = true
    exo.setMediaItem(MediaItem.fromUri(urls[startIndex]))
    exo.prepare()
    exo.play()
}
