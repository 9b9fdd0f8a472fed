/*
 * Drives the app's startup screen from the view model's state. It marks the splash wallpaper slot,
 * starts loading with the given refresh flag, and then reacts to each new state. Login and ready
 * states are handed to the caller's navigation callbacks. Loading shows progress with content
 * counts. Error shows the message with retry, optional cached-content and account-switch actions,
 * all of which call back into the view model. The two private composables below only render the
 * per-category counts.
 */
package com.belbenix.popplayer.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belbenix.popplayer.data.BrandWallpaperSlot
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.ui.brand.BrandLogo
import com.belbenix.popplayer.ui.focus.dpadButtonBorder
import com.belbenix.popplayer.ui.focus.rememberDpadFocused
import com.belbenix.popplayer.ui.theme.AppColors
import kotlinx.coroutines.delay

/** Tela de entrada na raiz: loading → login (sem sessão), home (catálogo pronto), ou erro + retry. */
@Composable
fun SplashScreen(
    onNeedLogin: () -> Unit,
    onReady: () -> Unit,
    forceRefresh: Boolean = false,
    viewModel: SplashViewModel = viewModel(),
) {
    // Remembered so the error effect and the retry button share one requester across
    // recompositions. It is attached only while the Error branch is composed.
    val retryFocus = remember { FocusRequester() }
    val accent = AppColors.accentFill
    val textPrimary = AppColors.textPrimary
    val textMuted = AppColors.textMuted

    // Slot de fundo dedicado ao splash.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the shared slot is set once when the screen enters composition and not
        // on every recomposition.
        PanelConfigStore.activeWallpaperSlot = BrandWallpaperSlot.SPLASH
    }

    // Runs start on first composition, and again whenever the caller passes a different
    // forceRefresh value.
    LaunchedEffect(forceRefresh) { viewModel.start(forceRefresh) }

    val state = viewModel.state
    // Keyed on the state value. A new state cancels any effect still running from the previous
    // one, such as a pending 80 ms focus delay, and starts a fresh one.
    LaunchedEffect(state) {
        when (state) {
            // Navigation fires once per distinct state value. Recomposing with the same value does
            // not call the callbacks again.
            SplashState.NeedsLogin -> onNeedLogin()
            SplashState.Ready -> onReady()
            is SplashState.Error -> {
                // Após a tela de erro aparecer, foca TENTAR.
                delay(80)
                runCatching { retryFocus.requestFocus() }
            }
            else -> {}
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            BrandLogo(size = 168.dp)
            Spacer(Modifier.height(28.dp))
            // Only Loading and Error draw anything under the logo. Every other state, including
            // those that trigger navigation, leaves just the logo visible.
            when (state) {
                is SplashState.Loading -> {
                    CircularProgressIndicator(color = accent)
                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = state.message,
                        color = textMuted,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(22.dp))
                    // Counts are redrawn with each Loading state, so the chips update as the view
                    // model emits new Loading values.
                    ContentCountsRow(state.counts)
                }
                is SplashState.Error -> {
                    Text(
                        text = state.message,
                        color = Color(0xFFFF8A8A),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(18.dp))
                    // One interaction source feeds the border modifier, the Button and the focus
                    // check, so the highlight border and container colour follow the same focus
                    // events.
                    val retryInteraction = remember { MutableInteractionSource() }
                    Button(
                        onClick = viewModel::retry,
                        modifier = Modifier
                            .focusRequester(retryFocus)
                            .dpadButtonBorder(
                                RoundedCornerShape(8.dp),
                                focusedBorderWidth = 3.dp,
                                interactionSource = retryInteraction,
                            ),
                        interactionSource = retryInteraction,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (rememberDpadFocused(retryInteraction)) {
                                accent
                            } else {
                                AppColors.accentLightFill
                            },
                        ),
                    ) {
                        Text("TENTAR NOVAMENTE", color = textPrimary, fontWeight = FontWeight.Bold)
                    }
                    // The cached-content action appears only when the error state reports saved
                    // content to fall back on.
                    if (state.hasCachedContent) {
                        Spacer(Modifier.height(10.dp))
                        OutlinedButton(onClick = viewModel::useCachedContent) {
                            Text("USAR CONTEÚDO SALVO", color = textPrimary)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Always offered on error, so the user can leave a failing account even when
                    // no cached content exists.
                    OutlinedButton(onClick = viewModel::logout) {
                        Text("TROCAR CONTA", color = textMuted)
                    }
                }
                else -> {}
            }
        }
    }
}

@Composable
private fun ContentCountsRow(counts: ContentCounts) {
    val textColor = AppColors.textPrimary
    val mutedColor = AppColors.textMuted
    // Chips sit side by side, 12 dp apart, in the fixed order channels, movies, series.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CountChip("Canais", counts.channels, textColor, mutedColor)
        CountChip("Filmes", counts.movies, textColor, mutedColor)
        CountChip("Séries", counts.series, textColor, mutedColor)
    }
}

@Composable
private fun CountChip(
    label: String,
    value: Int,
    textColor: Color,
    mutedColor: Color,
) {
    // The dark rounded background is drawn before padding, so it covers the padded area around
    // both texts.
    Column(
        Modifier
            .background(Color(0xFF1A1A22), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The integer is shown as-is, with no grouping or abbreviation. For example, 12345 renders
        // as "12345", and 0 renders as "0".
        Text(
            text = value.toString(),
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            color = mutedColor,
            fontSize = 11.sp,
        )
    }
}
