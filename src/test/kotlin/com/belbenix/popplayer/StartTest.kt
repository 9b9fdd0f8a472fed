package com.belbenix.popplayer

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.popplayer.data.ProfileStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first screen that MainActivity shows, by what was saved. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppUiTest() {
    @Test
    fun nothingSavedStartsAtLogin() {
        initStores()
        launchApp()
        rule.waitForText("Bem-vindo de volta")
    }

    @Test
    fun savedProfilesWithoutASessionStartAtThePicker() {
        signedIn()
        ProfileStore.deactivateSession()
        launchApp()
        rule.waitForText("Quem está assistindo?")
        // Another account is added as a profile, or Back returns to the list.
        rule.onNodeWithContentDescription("Adicionar perfil").performClick()
        rule.waitForText("Voltar")
        rule.onNodeWithText("Voltar").performClick()
        rule.waitForText("Quem está assistindo?")
    }

    @Test
    fun aSessionStartsAtTheSplashThenHome() {
        signedIn()
        launchApp()
        rule.waitForText("Futebol")
    }
}
