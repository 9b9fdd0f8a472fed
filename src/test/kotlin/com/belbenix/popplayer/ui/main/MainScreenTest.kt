/*
 * Launches the whole app in a 1280x720 landscape television configuration and follows it from a
 * saved session to home, settings and a movie's details. home waits for the Destaques heading, so
 * each test starts on a loaded main screen. One test runs a second StubServer over an edited copy
 * of stubs/ and points the app back at the shared server afterwards. Another test turns off touch
 * mode and sends raw key events to the window, checking where focus lands as a TV remote would
 * move it.
 */
package com.belbenix.popplayer.ui.main

import android.view.KeyEvent
import android.view.ViewRootImpl
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.platform.app.InstrumentationRegistry
import com.belbenix.popplayer.AppUiTest
import com.belbenix.popplayer.Stub
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.data.ProfileStore
import com.belbenix.popplayer.data.SessionManager
import com.belbenix.popplayer.data.repository.XtreamRepository
import com.belbenix.popplayer.launchApp
import com.belbenix.popplayer.player
import com.belbenix.popplayer.signedIn
import com.belbenix.popplayer.stubs.StubServer
import com.belbenix.popplayer.waitFor
import com.belbenix.popplayer.waitForText
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app from a saved session to its main screen, against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class MainScreenTest : AppUiTest() {
    private fun home() {
        // Tests call signedIn before this, so the app opens from a saved session.
        launchApp()
        rule.waitForText("Destaques")
    }

    @Test
    fun homeShowsTmdbSlidesOfTheFeaturedMoviesAndRowsOfTheCatalogue() {
        signedIn()
        home()
        rule.waitForText("Um caçador aposentado volta para uma última missão.")
        rule.onNodeWithText("A tempestade e o último voo da companhia.").assertExists()
        listOf("SporTV HD", "★ 7.1").forEach { rule.onNodeWithText(it).assertExists() }
        // The rows are scrolled by index because a lazy list does not compose rows until they are
        // reached; index 3 brings up the row holding Casa de Vidro.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(3)
        rule.waitForText("Casa de Vidro")
    }

    @Test
    fun homeShowsThePanelsBannersInManualMode() {
        val dir = createTempDirectory().toFile()
        // Only the copy is edited: its panel.json switches the banner mode from tmdb to manual,
        // and stubs/ itself is left as it is.
        File("stubs").copyRecursively(dir)
        File(dir, "data/panel.json").apply { writeText(readText().replace("\"tmdb\"", "\"manual\"")) }
        // pointAppHere moves the app's system properties to the new server, so the finally block
        // must point them back at Stub.server, or later tests would hit a stopped server.
        val manual = StubServer(dir).start().pointAppHere()
        try {
            signedIn()
            home()
            rule.waitForText("Plano anual")
            rule.onNodeWithText("Saiba mais").assertExists()
            rule.onNodeWithText("Sem imagem").assertDoesNotExist()
        } finally {
            manual.stop()
            Stub.server.pointAppHere()
        }
    }

    @Test
    fun theDnsPickedInSettingsServesTheNextRequest() {
        signedIn()
        home()
        rule.onNodeWithText("Ajustes").performClick()
        // Settings marks each DNS with ○, or with ● and "(ativo)" for the current one.
        rule.waitForText("○ http://127.0.0.1:9")
        rule.onNodeWithText("○ http://127.0.0.1:9").performClick()
        rule.waitForText("● http://127.0.0.1:9 (ativo)")
        // Picking the first address makes it active, so a direct repository call now fails;
        // picking the stub again makes the next call return its 4 channels.
        assertTrue(runBlocking { runCatching { XtreamRepository().getLiveStreams("ana", "1234") } }.isFailure)
        rule.onNodeWithText("○ ${Stub.server.baseUrl}").performClick()
        assertEquals(4, runBlocking { XtreamRepository().getLiveStreams("ana", "1234") }.size)
    }

    @Test
    fun sairGoesToThePickerOrToLoginWhenNoProfileIsLeft() {
        signedIn()
        home()
        rule.onNodeWithText("Ajustes").performClick()
        rule.waitForText("Sair")
        // Sair may lie below the visible area, hence the scroll before the click.
        rule.onNodeWithText("Sair").performScrollTo().performClick()
        rule.waitForText("Quem está assistindo?")
        // Sair ends the session but keeps the profile, so the picker is shown.
        assertTrue(ProfileStore.hasProfiles && !SessionManager.hasSession)

        rule.onNodeWithContentDescription("ana").performClick()
        rule.waitForText("Destaques")
        rule.onNodeWithText("Ajustes").performClick()
        rule.waitForText("Sair")
        // The active profile is deleted while settings is open, so Sair finds no profile left and
        // goes to login.
        ProfileStore.deleteProfile(ProfileStore.activeProfileId!!)
        rule.onNodeWithText("Sair").performScrollTo().performClick()
        rule.waitForText("Bem-vindo de volta")
        // The active DNS is still the stub's after signing out to login.
        assertEquals(PanelConfigStore.activeDns, Stub.server.baseUrl)
    }

    @Test
    fun theRemoteAloneOpensAMovieFromHomeAndPlaysItWithoutLeavingItsDetails() {
        signedIn()
        // Out of touch mode, focus is shown and moves with keys, as it does on a TV.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val app = launchApp()
        rule.waitForText("Um caçador aposentado volta para uma última missão.")
        fun focusedOn(text: String) = rule.onAllNodes(isFocused() and (hasText(text) or hasContentDescription(text))).fetchSemanticsNodes().isNotEmpty()
        fun press(key: Int, then: String) {
            // Both down and up are sent because the select handlers click on key up; the events
            // are dispatched to the window's root rather than to a composable node.
            app.onActivity { a -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { (a.window.decorView.parent as ViewRootImpl).dispatchInputEvent(KeyEvent(it, key)) } }
            rule.waitFor { focusedOn(then) }
        }
        // The first down reaches the Início tab, and the second reaches Caçada Final on home.
        press(KeyEvent.KEYCODE_DPAD_DOWN, then = "Início")
        press(KeyEvent.KEYCODE_DPAD_DOWN, then = "Caçada Final")
        press(KeyEvent.KEYCODE_DPAD_CENTER, then = "Assistir")
        // Down and right on the details must both leave focus on Assistir.
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT).forEach { press(it, then = "Assistir") }
        rule.waitForIdle()
        assertTrue(focusedOn("Assistir"))
        // Selecting Assistir starts the player, whose Voltar button takes focus, and a player
        // instance must then exist.
        press(KeyEvent.KEYCODE_DPAD_CENTER, then = "Voltar")
        rule.onNode(isFocused()).assert(hasContentDescription("Voltar"))
        assertTrue(app.player() != null)
    }
}
