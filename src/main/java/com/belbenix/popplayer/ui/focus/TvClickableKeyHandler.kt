/*
 * Routes key presses for a TV clickable element. Any arrow or confirm key-down first switches the
 * app to d-pad mode, and then the key is routed. For right and left, a callback takes priority
 * over a focus requester. When selectBeforeRight is set, moving right fires the click first and
 * then asks for focus in touch mode. If neither a callback nor a requester is set, the key is not
 * consumed. All other keys go to the select-key handler with the click action.
 */
package com.belbenix.popplayer.ui.focus

import android.view.View

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TvClickableKeyHandler(
    private val enabled: Boolean,
    private val onRight: (() -> Unit)?,
    private val selectBeforeRight: Boolean,
    private val onClick: () -> Unit,
    private val rightFocus: FocusRequester?,
    private val onLeft: (() -> Unit)?,
    private val leftFocus: FocusRequester?,
    private val view: View,
    private val thisComposed: Modifier
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // A disabled element returns false before the mode switch, so it neither changes the input
        // mode nor consumes any key.
        if (!enabled) return false

        // Any d-pad or confirm key switches to d-pad mode; handling continues below.
        if (event.type == KeyEventType.KeyDown &&
            (
                event.key == Key.DirectionUp ||
                    event.key == Key.DirectionDown ||
                    event.key == Key.DirectionLeft ||
                    event.key == Key.DirectionRight ||
                    event.key == Key.DirectionCenter ||
                    event.key == Key.Enter
                )
        ) {
            activateDpadMode()
        }

        return when {
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight -> when {
                onRight != null -> {
                    // The click runs before the right callback, so any selection the click makes
                    // is already in place when the callback runs.
                    if (selectBeforeRight) onClick()
                    onRight()
                    true
                }

                rightFocus != null -> {
                    if (selectBeforeRight) onClick()
                    // The inTouchMode flag follows selectBeforeRight: focus moved after a click is
                    // requested in touch mode, while a plain right move is not.
                    view.requestFocusLater(
                        composed = thisComposed,
                        focusRequester = rightFocus,
                        inTouchMode = selectBeforeRight
                    )
                    true
                }

                else -> false
            }

            // Unlike right, left never fires the click first, and it always asks for focus outside
            // touch mode.
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft -> when {
                onLeft != null -> {
                    onLeft()
                    true
                }

                leftFocus != null -> {
                    view.requestFocusLater(thisComposed, leftFocus, inTouchMode = false)
                    true
                }

                else -> false
            }

            else -> event.handleDpadSelectKey(onClick)
        }
    }
}
