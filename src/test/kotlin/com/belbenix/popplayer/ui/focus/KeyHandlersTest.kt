/*
 * Calls the two remote-key handlers directly with synthetic Android key events, without composing
 * any UI. Each handler is invoked like a function on a Compose KeyEvent and returns whether it
 * consumed the key. Callbacks append a word to calls, so each test checks both the return values
 * and which callbacks ran, and in what order. tv builds a TvClickableKeyHandler with every option
 * off unless a test turns it on.
 */
package com.belbenix.popplayer.ui.focus

import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.belbenix.popplayer.appContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.KeyEvent as AndroidKeyEvent

@RunWith(RobolectricTestRunner::class)
class KeyHandlersTest {
    /**
     * This list is shared by every handler a test builds, so the assertions check the combined
     * sequence across several handlers.
     */
    private val calls = mutableListOf<String>()
    private val view = View(appContext)

    private fun down(code: Int) = KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, code))
    private fun up(code: Int) = KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_UP, code))

    /**
     * takeIf turns a callback into null when its flag is false, so the handler gets no callback at
     * all rather than one that does nothing.
     */
    private fun tv(
        enabled: Boolean = true,
        onRight: Boolean = false,
        selectBeforeRight: Boolean = false,
        rightFocus: FocusRequester? = null,
        onLeft: Boolean = false,
        leftFocus: FocusRequester? = null,
    ) = TvClickableKeyHandler(
        enabled, { calls += "right" }.takeIf { onRight }, selectBeforeRight, { calls += "click" },
        rightFocus, { calls += "left" }.takeIf { onLeft }, leftFocus, view, Modifier,
    )

    @Test
    fun rightGoesToTheCallbackThenTheFocusTargetAndMaySelectFirst() {
        // With both a callback and a focus target set, right goes to the callback, and calls shows
        // a single "right".
        assertTrue(tv(onRight = true, rightFocus = FocusRequester())(down(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)))
        assertEquals(listOf("right"), calls)
        assertTrue(tv(onRight = true, selectBeforeRight = true)(down(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)))
        assertTrue(tv(rightFocus = FocusRequester(), selectBeforeRight = true)(down(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)))
        // With selectBeforeRight, the click runs before the right callback: the handler with a
        // callback adds "click" then "right". The click still runs when only a focus target is
        // given.
        assertEquals(listOf("right", "click", "right", "click"), calls)
        // With neither a callback nor a target, right returns false, so the event goes on to other
        // handlers.
        assertFalse(tv()(down(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)))
    }

    @Test
    fun leftNeverSelects() {
        assertTrue(tv(onLeft = true, leftFocus = FocusRequester())(down(AndroidKeyEvent.KEYCODE_DPAD_LEFT)))
        // selectBeforeRight does not apply to left: the target takes the key and nothing is
        // clicked.
        assertTrue(tv(leftFocus = FocusRequester(), selectBeforeRight = true)(down(AndroidKeyEvent.KEYCODE_DPAD_LEFT)))
        assertFalse(tv()(down(AndroidKeyEvent.KEYCODE_DPAD_LEFT)))
        // Only the first handler has a left callback, and it wins over leftFocus; the last handler
        // has neither, so it returns false.
        assertEquals(listOf("left"), calls)
    }

    @Test
    fun selectKeysClickOnceOnKeyUpAndDisabledConsumesNothing() {
        val handler = tv()
        // Key down on a select key is consumed but does not click; the click comes on key up, so
        // these two calls give one click.
        assertTrue(handler(down(AndroidKeyEvent.KEYCODE_DPAD_CENTER)))
        assertTrue(handler(up(AndroidKeyEvent.KEYCODE_DPAD_CENTER)))
        assertTrue(handler(up(AndroidKeyEvent.KEYCODE_ENTER)))
        assertTrue(handler(up(AndroidKeyEvent.KEYCODE_NUMPAD_ENTER)))
        // Keys that are neither select nor handled arrows pass through, as does right on key up.
        assertFalse(handler(up(AndroidKeyEvent.KEYCODE_A)))
        assertFalse(handler(up(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)))
        assertEquals(listOf("click", "click", "click"), calls)
        // Disabled handlers consume neither arrows nor select keys and run no callback, so calls
        // stays at 3.
        assertFalse(tv(enabled = false, onRight = true)(down(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)))
        assertFalse(tv(enabled = false)(up(AndroidKeyEvent.KEYCODE_ENTER)))
        assertEquals(3, calls.size)
    }

    @Test
    fun dpadClickableMovesFocusOrSelects() {
        // This handler has a right target and no left one, so right is consumed and left is not.
        val dpad = DpadClickableKeyHandler(true, FocusRequester(), null, { calls += "click" }, view, Modifier)
        assertTrue(dpad(down(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)))
        assertFalse(dpad(down(AndroidKeyEvent.KEYCODE_DPAD_LEFT)))
        assertTrue(dpad(up(AndroidKeyEvent.KEYCODE_ENTER)))
        assertEquals(listOf("click"), calls)
        assertFalse(DpadClickableKeyHandler(false, null, null, { calls += "click" }, view, Modifier)(up(AndroidKeyEvent.KEYCODE_ENTER)))
    }
}
