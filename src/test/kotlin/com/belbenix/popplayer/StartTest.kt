package com.belbenix.popplayer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.belbenix.popplayer.data.ProfileStore
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first screen that MainActivity shows, by what was saved. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun clock() {
        rule.mainClock.autoAdvance = false
    }

    @Test
    fun nothingSavedStartsAtLogin() {
        initStores()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Bem-vindo de volta")
    }

    @Test
    fun savedProfilesWithoutASessionStartAtThePicker() {
        signedIn()
        ProfileStore.deactivateSession()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Quem está assistindo?")
    }

    @Test
    fun aSessionStartsAtTheSplashThenHome() {
        signedIn()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Futebol")
    }
}
