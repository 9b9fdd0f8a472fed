/*
 * Builds one ExoPlayer per playback, seeded with the first candidate URL and the saved resume
 * position, and shows it in a PlayerView under a top bar with a back button and the title. Compose
 * state holders for playing, buffering, duration, position and error are created per player and
 * handed to VodPlayerListener, which keeps them current. A once-a-second loop also copies the
 * position while playing. Three DisposableEffects pair the listener, the progress save and the
 * lifecycle observer with disposables that run when the player changes or the screen leaves. The
 * overlay shows the error text in place of the spinner, and shows a progress bar only once a
 * duration is known.
 */
package com.belbenix.popplayer.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.belbenix.popplayer.data.WatchProgressStore
import com.belbenix.popplayer.ui.focus.RequestInitialFocus
import com.belbenix.popplayer.ui.focus.dpadButtonBorder
import com.belbenix.popplayer.ui.home.VodPlayback
import com.belbenix.popplayer.ui.theme.AppColors
import kotlinx.coroutines.delay

/**
 * Plays a movie or an episode: from the saved position, through the candidate URLs in order
 * (VodPlayerListener moves on at each error), saving the position when it closes.
 */
@Composable
fun VodPlayerScreen(playback: VodPlayback, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once per playback, and zero when nothing is saved, which makes the seek below skip.
    val startPosition = remember(playback) { WatchProgressStore.resumePosition(playback.contentKey) }
    // Keyed on playback, so a different VodPlayback builds a new player, and every remember and
    // effect keyed on player below starts over with it.
    val player = remember(playback) {
        ExoPlayer.Builder(context).build().apply {
            // With an empty streamUrls no media item is set, so nothing is given to play.
            playback.streamUrls.firstOrNull()?.let { setMediaItem(MediaItem.fromUri(it)) }
            // The seek comes before prepare, so the first frames load from the resume point rather
            // than from zero.
            if (startPosition > 0L) seekTo(startPosition)
            playWhenReady = true
            prepare()
        }
    }
    val isPlaying = remember(player) { mutableStateOf(false) }
    // Starts true so the spinner shows until the listener reports a state.
    val isBuffering = remember(player) { mutableStateOf(true) }
    val duration = remember(player) { mutableLongStateOf(0L) }
    // Starts at the resume position, so once a duration is known the bar shows saved progress
    // before the first poll.
    val position = remember(player) { mutableLongStateOf(startPosition) }
    val errorMessage = remember(player) { mutableStateOf<String?>(null) }
    // The remote's focus stays on the player's own control, not on the details beneath.
    val backFocus = remember { FocusRequester() }
    val backSource = remember { MutableInteractionSource() }
    RequestInitialFocus(backFocus, playback)

    DisposableEffect(player) {
        // The int state is made fresh inside the effect, not remembered, so it starts at 0 each
        // time this effect runs.
        val listener = VodPlayerListener(
            isPlaying, player, playback.contentKey, isBuffering, duration, position,
            mutableIntStateOf(0), playback.streamUrls, startPosition, errorMessage,
        )
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    // Saving is tied to disposal, so the position is stored when the player changes or the screen
    // closes.
    DisposableEffect(player) { SaveProgressDisposable(player, playback.contentKey) }
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Polls instead of reacting to events; skipping the update while paused leaves the last
    // position shown. The loop is cancelled with the effect when the player key changes.
    LaunchedEffect(player) {
        while (true) {
            if (isPlaying.value) position.longValue = player.currentPosition
            delay(1_000L)
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { PlayerView(it).apply { this.player = player } },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        Row(Modifier.fillMaxWidth().background(Color(0x99000000)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.focusRequester(backFocus).dpadButtonBorder(CircleShape, interactionSource = backSource),
                interactionSource = backSource,
            ) { backIcon() }
            Text(playback.title, color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        when {
            // An error takes precedence over the buffering spinner, so at most one of the two is
            // drawn.
            errorMessage.value != null -> Text(errorMessage.value!!, color = Color(0xFFFF8A8A), modifier = Modifier.align(Alignment.Center))
            isBuffering.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.accentFill)
        }
        // Hidden until the duration is positive, which also keeps the division below away from
        // zero.
        if (duration.longValue > 0L) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp)) {
                LinearProgressIndicator(
                    progress = { (position.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = AppColors.accentFill,
                )
            }
        }
    }
}
