/*
 * Drives the login, profile picker and splash composables one at a time in AppUiTest's compose
 * rule, with the app pointed at the stub. Each test prepares state with a helper such as
 * panelReady or signedIn, and shows one screen whose callbacks write into local variables. It then
 * clicks by visible Portuguese text and checks SessionManager, ProfileStore or ContentCache. The
 * three splash error tests share errorScreen, which uses serversGone to make the servers
 * unreachable for the length of a block.
 */
package com.belbenix.popplayer.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belbenix.popplayer.show
import com.belbenix.popplayer.waitFor
import com.belbenix.popplayer.data.ContentCache
import com.belbenix.popplayer.data.ContentSnapshot
import com.belbenix.popplayer.data.ProfileStore
import com.belbenix.popplayer.data.SessionManager
import com.belbenix.popplayer.data.model.LiveStream
import com.belbenix.popplayer.AppUiTest
import com.belbenix.popplayer.panelReady
import com.belbenix.popplayer.serversGone
import com.belbenix.popplayer.signedIn
import com.belbenix.popplayer.ui.auth.LoginScreen
import com.belbenix.popplayer.ui.profile.ProfilePickerScreen
import com.belbenix.popplayer.ui.splash.SplashScreen
import com.belbenix.popplayer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in, profile and splash screens as AppNavigation calls them, against the stub. */
@RunWith(RobolectricTestRunner::class)
class FirstScreensTest : AppUiTest() {
    @Test
    fun signInChecksTheFieldsAndTheAccountThenSavesTheProfile() {
        panelReady()
        var signedInAs: Pair<String, String>? = null
        // The callback saves the session itself; without that save, the hasSession check at the
        // end would stay false.
        show { LoginScreen(onLoginSuccess = { u, p -> SessionManager.save(u, p); signedInAs = u to p }) }
        // The first click has both fields empty.
        rule.onNodeWithText("ENTRAR").performClick()
        rule.waitForText("Por favor, preencha todos os campos")
        rule.onNodeWithText("Usuário").performTextInput("ana")
        rule.onNodeWithText("Senha").performTextInput("errada")
        rule.onNodeWithText("ENTRAR").performClick()
        rule.waitForText("Usuário ou senha inválidos")
        // The typed password must not come back as visible text, either in the field or in the
        // error.
        rule.onNodeWithText("errada").assertDoesNotExist()
        assertFalse(SessionManager.hasSession)

        // The field is cleared first because performTextInput inserts at the cursor, so typing
        // straight away would give "errada1234".
        rule.onNodeWithText("Senha").performTextClearance()
        rule.onNodeWithText("Senha").performTextInput("1234")
        rule.onNodeWithText("ENTRAR").performClick()
        // Login goes over the network, hence the longer wait; the callback is what sets
        // signedInAs.
        rule.waitFor(15_000L) { signedInAs != null }
        assertEquals("ana" to "1234", signedInAs)
        assertEquals("ana", ProfileStore.activeProfile?.username)
        assertTrue(SessionManager.hasSession)
    }

    @Test
    fun pickingAProfileActivatesItAndManagingDeletesUntilNoneIsLeft() {
        signedIn("ana", "1234")
        // Saving bia makes her the active profile, so her id is read straight after the save;
        // signedIn already created ana.
        val bia = SessionManager.save("bia", "abcd").let { ProfileStore.activeProfile!! }
        var picked: String? = null
        var deletedAll = false
        show { ProfilePickerScreen(onSelectProfile = { picked = it.username }, onAddProfile = {}, onDeletedAll = { deletedAll = true }) }
        // Profiles are found by their content description, which is the username.
        rule.onNodeWithContentDescription("ana").performClick()
        assertEquals("ana", picked)
        assertEquals("ana", ProfileStore.activeProfile?.username)

        rule.onNodeWithText("Gerenciar perfis").performClick()
        rule.waitForText("Concluir")
        // The first Excluir belongs to ana, created first; deleting it leaves only bia, so
        // onDeletedAll must not fire yet.
        rule.onAllNodesWithContentDescription("Excluir")[0].performClick()
        assertEquals(listOf(bia.id), ProfileStore.profiles.map { it.id })
        assertFalse(deletedAll)
        // This waits for the list to recompose before the next click, because
        // onNodeWithContentDescription fails while two nodes match.
        rule.waitFor { rule.onAllNodesWithContentDescription("Excluir").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription("Excluir").performClick()
        assertTrue(deletedAll)
        assertFalse(ProfileStore.hasProfiles)
    }

    @Test
    fun splashSyncsTheCatalogueThenCallsReady() {
        signedIn()
        var ready = false
        // forceRefresh is set so that the splash fetches the catalogue, and ContentCache is then
        // read back to see what it saved.
        show { SplashScreen(onNeedLogin = {}, onReady = { ready = true }, forceRefresh = true) }
        rule.waitFor(20_000L) { ready }
        // These are the stub's counts: 4 live channels, 3 movies and 2 series.
        assertEquals(listOf(4, 3, 2), ContentCache.load()!!.let { listOf(it.liveStreams.size, it.vodStreams.size, it.seriesStreams.size) })
    }

    /** The splash's error screen with the servers gone and a saved catalogue; [button] is pressed. */
    private fun errorScreen(button: String, whileGone: Boolean = true, done: () -> Boolean) {
        signedIn()
        // There is one saved live channel, so a snapshot of size 1 can only come from this cache,
        // and size 4 only from a fresh fetch.
        ContentCache.save(ContentSnapshot(liveStreams = listOf(LiveStream("Canal salvo", 1, null, null))))
        var ready = false
        var needLogin = false
        serversGone {
            show { SplashScreen(onNeedLogin = { needLogin = true }, onReady = { ready = true }, forceRefresh = true) }
            rule.waitForText("TENTAR NOVAMENTE")
            rule.onNodeWithText("USAR CONTEÚDO SALVO").assertExists()
            rule.onNodeWithText("TROCAR CONTA").assertExists()
            // With whileGone false, the click happens only after serversGone ends, so the retry
            // can reach the stub again.
            if (whileGone) rule.onNodeWithText(button).performClick()
        }
        if (!whileGone) rule.onNodeWithText(button).performClick()
        // Switching account reports through onNeedLogin, while the other two buttons end in
        // onReady.
        rule.waitFor(20_000L) { if (button == "TROCAR CONTA") needLogin else ready }
        assertTrue(done())
    }

    @Test
    fun errorRetryLoadsAgainOnceTheServersAreBack() =
        errorScreen("TENTAR NOVAMENTE", whileGone = false) { ContentCache.load()!!.liveStreams.size == 4 }

    /**
     * Using the saved content must leave the cache as it was, with one channel, rather than
     * overwrite it.
     */
    @Test
    fun errorUsesTheSavedContent() = errorScreen("USAR CONTEÚDO SALVO") { ContentCache.load()!!.liveStreams.size == 1 }

    @Test
    fun errorSwitchesAccount() = errorScreen("TROCAR CONTA") { !SessionManager.hasSession }
}
