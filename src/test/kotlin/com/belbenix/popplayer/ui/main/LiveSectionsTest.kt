/*
 * Drives the Canais and Futebol sections of the signed-in app through SignedInAppTest's open,
 * click, gone and back helpers. It checks visible text and the URL reported by playing. Channel
 * names and counts come from the stub's live data. Match kickoffs are placed relative to now, so
 * the reminder test moves the main looper's clock forward instead of really waiting.
 */
package com.belbenix.popplayer.ui.main

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.belbenix.popplayer.SignedInAppTest
import com.belbenix.popplayer.Stub
import com.belbenix.popplayer.data.MatchReminderStore
import com.belbenix.popplayer.data.repository.SportsRepository
import com.belbenix.popplayer.waitFor
import com.belbenix.popplayer.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live channels with their guide, and today's football, against the stub. */
@RunWith(RobolectricTestRunner::class)
class LiveSectionsTest : SignedInAppTest() {
    @Test
    fun categoriesAndSearchNarrowTheChannels() {
        open("Canais", "Todos (4)")
        click("Notícias (2)")
        gone("SporTV HD")
        rule.onNodeWithText("Globo News").assertExists()
        // The search ignores case, since "cnn" finds "CNN Brasil", and it applies within the
        // selected category.
        rule.onNodeWithText("Buscar canal").performTextInput("cnn")
        gone("Globo News")
        rule.onNodeWithText("CNN Brasil").assertExists()
    }

    @Test
    fun aPickedChannelPlaysBesideItsGuide() {
        open("Canais", "Todos (4)")
        click("SporTV HD")
        rule.waitForText("Futebol ao vivo")
        rule.onNodeWithText("Resenha Esportiva").assertExists()
        rule.onNodeWithText("Rodada do campeonato com narração completa.").assertExists()
        // MiniPlayer moves past the .m3u8 and .ts candidates that the stub lacks.
        rule.waitFor { playing() == "${Stub.server.baseUrl}/ana/1234/11" }
    }

    @Test
    fun theLiveMatchOpensItsChannelInFullscreenUntilBack() {
        // The first match is already under way with a score, so clicking it plays its channel
        // instead of scheduling a reminder.
        open("Futebol", "Flamengo 1 x 0 Palmeiras")
        click("Flamengo 1 x 0 Palmeiras")
        gone("Futebol")
        rule.waitFor { playing()?.endsWith("/11") == true }
        back()
        rule.waitForText("SporTV HD")
    }

    @Test
    fun theLaterMatchRemindsFiveMinutesBeforeKickoff() {
        open("Futebol", "Santos x Grêmio")
        click("Santos x Grêmio")
        rule.waitForText("Lembrete agendado")
        // The kickoff is worked out again from the same stub data the screen used, so the clock
        // steps below line up with the scheduled reminder.
        val later = runBlocking { SportsRepository().getTodayMatches() }.last()
        val dueIn = MatchReminderStore.parseKickoffMillis(later)!! - 5 * 60_000L - System.currentTimeMillis()
        // This moves the clock to 5 s before the reminder is due, and the alert must not show yet;
        // the 10 s step after it crosses the due time. For a kickoff 60 minutes away, dueIn is
        // about 55 minutes and this first step covers 54 min 55 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(dueIn - 5_000L))
        rule.onNodeWithText("O jogo vai começar!").assertDoesNotExist()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10L))
        rule.waitForText("O jogo vai começar!")
        // The alert takes the remote's focus.
        rule.waitFor { rule.onAllNodes(isFocused() and hasText("Assistir em Premiere")).fetchSemanticsNodes().isNotEmpty() }
        // The alert's button plays the later match's channel, stream 12.
        click("Assistir em Premiere")
        rule.waitFor { playing()?.endsWith("/12") == true }
    }
}
