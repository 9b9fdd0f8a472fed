package com.belbenix.popplayer.ui.focus

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Border colour of the element that has the d-pad focus. */
val dpadFocusBlue = Color(0xFF1E90FF)

/**
 * True once a remote's d-pad or select key was pressed: from then on the focused element shows
 * its focus border. Touch and mouse use never show it.
 */
private var dpadMode by mutableStateOf(false)

fun activateDpadMode() {
    dpadMode = true
}

/** Whether the element of [interactionSource] has the focus while the d-pad is in use. */
@Composable
fun rememberDpadFocused(interactionSource: InteractionSource): Boolean {
    val focused by interactionSource.collectIsFocusedAsState()
    return focused && dpadMode
}

/**
 * Centre, Enter and numpad Enter select: the click fires on key up, and key down is consumed so
 * the click fires once. Any other key is left alone.
 */
fun KeyEvent.handleDpadSelectKey(onClick: () -> Unit): Boolean {
    if (key != Key.DirectionCenter && key != Key.Enter && key != Key.NumPadEnter) return false
    if (type == KeyEventType.KeyUp) onClick()
    return true
}

/**
 * Moves the focus to [focusRequester] after the current key event, which is still being
 * dispatched to the element that [composed] belongs to.
 */
fun View.requestFocusLater(composed: Modifier, focusRequester: FocusRequester, inTouchMode: Boolean) {
    post {
        if (!inTouchMode) activateDpadMode()
        runCatching { focusRequester.requestFocus() }
    }
}

/**
 * A focusable, clickable surface for the TV remote: [shape] filled with [brush] ([color] unless
 * given), a blue border while it has the d-pad focus, select keys click, and Right / Left go to a
 * callback or to a focus target (see TvClickableKeyHandler).
 */
fun Modifier.tvClickable(
    onClick: () -> Unit,
    shape: Shape = RoundedCornerShape(8.dp),
    color: Color = Color.Transparent,
    focusRequester: FocusRequester? = null,
    interactionSource: MutableInteractionSource? = null,
    enabled: Boolean = true,
    onRight: (() -> Unit)? = null,
    selectBeforeRight: Boolean = false,
    rightFocus: FocusRequester? = null,
    onLeft: (() -> Unit)? = null,
    leftFocus: FocusRequester? = null,
    brush: Brush = SolidColor(color),
): Modifier = composed {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val view = LocalView.current
    val handler = TvClickableKeyHandler(
        enabled, onRight, selectBeforeRight, onClick, rightFocus, onLeft, leftFocus, view, this
    )
    focusedSurface(shape, brush, focusRequester, source, enabled, onClick, handler)
}

/** Like [tvClickable] without a fill, and Right / Left only move the focus. */
fun Modifier.dpadClickable(
    onClick: () -> Unit,
    shape: Shape = RoundedCornerShape(8.dp),
    enabled: Boolean = true,
    rightFocus: FocusRequester? = null,
    leftFocus: FocusRequester? = null,
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val handler = DpadClickableKeyHandler(enabled, rightFocus, leftFocus, onClick, LocalView.current, this)
    focusedSurface(shape, SolidColor(Color.Transparent), null, source, enabled, onClick, handler)
}

@Composable
private fun Modifier.focusedSurface(
    shape: Shape,
    brush: Brush,
    focusRequester: FocusRequester?,
    source: MutableInteractionSource,
    enabled: Boolean,
    onClick: () -> Unit,
    handler: (KeyEvent) -> Boolean,
): Modifier {
    val focused = rememberDpadFocused(source)
    return this
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .onPreviewKeyEvent(handler)
        .background(brush, shape)
        .border(3.dp, if (focused) dpadFocusBlue else Color.Transparent, shape)
        .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
}

/** A blue border of [focusedBorderWidth] around a Material button while it has the d-pad focus. */
fun Modifier.dpadButtonBorder(
    shape: Shape,
    focusedBorderWidth: Dp = 2.dp,
    interactionSource: InteractionSource,
): Modifier = composed {
    if (rememberDpadFocused(interactionSource)) border(focusedBorderWidth, dpadFocusBlue, shape) else this
}

/** A row whose items Left / Right move through as one group. */
fun Modifier.dpadHorizontalFocusGroup(): Modifier = focusGroup()

/** A group that the remote's focus cannot enter while [blocked], as while something is open on top of it. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.dpadBlockableFocusGroup(blocked: Boolean): Modifier =
    focusProperties { if (blocked) enter = { FocusRequester.Cancel } }.focusGroup()

/** Gives [requester] the focus once it is placed, and again whenever [key] changes. */
@Composable
fun RequestInitialFocus(requester: FocusRequester, key: Any?) {
    LaunchedEffect(key) {
        delay(80)
        runCatching { requester.requestFocus() }
    }
}

/**
 * On a TV, any key that reaches the view or the window's decor switches to d-pad mode.
 */
@Composable
fun TelevisionModeEffect(view: View, decor: View?) {
    DisposableEffect(view, decor) {
        if (isTelevision(view.context)) {
            val listener = View.OnKeyListener { _, _, _ ->
                activateDpadMode()
                false
            }
            view.setOnKeyListener(listener)
            decor?.setOnKeyListener(listener)
            TelevisionModeDisposable(view, decor)
        } else {
            EmptyTelevisionModeDisposable()
        }
    }
}

/** The system's own focus highlight is off while the app shows; the app draws its own border. */
@Composable
fun DisableSystemFocusHighlightEffect(view: View) {
    DisposableEffect(view) {
        val previous = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || view.defaultFocusHighlightEnabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.defaultFocusHighlightEnabled = false
        DisableSystemFocusHighlightDisposable(view, previous)
    }
}

private fun isTelevision(context: Context): Boolean {
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
