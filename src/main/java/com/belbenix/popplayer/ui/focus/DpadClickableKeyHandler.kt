/*
 * Handles key presses for a clickable element. When it is enabled, a right or left arrow press
 * moves focus to that side's requester, if one is set. Focus moves through requestFocusLater,
 * outside touch mode. Every other key, and every key-up, goes to the shared select-key handler
 * along with the click action.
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

internal class DpadClickableKeyHandler(
    private val enabled: Boolean,
    private val rightFocus: FocusRequester?,
    private val leftFocus: FocusRequester?,
    private val onClick: () -> Unit,
    private val view: View,
    private val thisComposed: Modifier
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // A disabled element returns false for every key, so the key is not consumed and other
            // handlers can still act on it.
            !enabled -> false
            // Only key-down moves focus. The key-up of the same arrow, or an arrow with no
            // requester, falls through to the select-key handler.
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && rightFocus != null -> {
                view.requestFocusLater(thisComposed, rightFocus, inTouchMode = false)
                true
            }

            event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && leftFocus != null -> {
                view.requestFocusLater(thisComposed, leftFocus, inTouchMode = false)
                true
            }

            else -> event.handleDpadSelectKey(onClick)
        }
    }
}
