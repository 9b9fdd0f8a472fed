/*
 * Drives the Filmes and Séries sections of the signed-in app and the VOD player. It asserts on
 * visible text, on the played URL, and on the player's position and state. The resume test plays a
 * movie, leaves it, resumes it and then plays it to the end, checking the home labels after each
 * step. detailsClosedWhileTheyLoadStayClosed uses HomeViewModel directly, without going through a
 * screen.
 */
package com.belbenix.popplayer.ui.main

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import com.belbenix.popplayer.SignedInAppTest
import com.belbenix.popplayer.player
import com.belbenix.popplayer.ui.home.HomeViewModel
import com.belbenix.popplayer.ui.home.MediaDetailState
import com.belbenix.popplayer.waitFor
import com.belbenix.popplayer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Movies and series, their details and the VOD player, against the stub. */
@RunWith(RobolectricTestRunner::class)
class VodSectionsTest : SignedInAppTest() {
    @Test
    fun categoriesAndSearchNarrowTheMovies() {
        // The counts are the stub's: three movies in all, one in Ação and two in Lançamentos.
        open("Filmes", "Todos (3)")
        click("Ação (1)")
        gone("O Último Voo")
        rule.onNodeWithText("Noite Vermelha").assertExists()
        click("Lançamentos (2)")
        rule.waitForText("Caçada Final")
        // The search applies within the selected Lançamentos category.
        rule.onNodeWithText("Buscar").performTextInput("voo")
        gone("Caçada Final")
        rule.onNodeWithText("O Último Voo").assertExists()
    }

    @Test
    fun aMovieMergesThePanelsDetailsWithTmdbsAndResumesWhereItWasClosed() {
        open("Filmes", "Todos (3)")
        click("Caçada Final")
        rule.waitForText("Um caçador aposentado volta para uma última missão.")
        // Director and cast come from the panel's vod_info; the overview and the ★ 6.8 rating
        // match what TMDB returns.
        listOf("Direção: Caio Nunes", "Elenco: Rui Costa", "2023 • ★ 6.8 • Ação • 01:52:00").forEach { rule.onNodeWithText(it).assertExists() }
        click("Assistir")
        // The panel's mkv is not held by the stub: the player falls back to the mp4.
        rule.waitFor { playing()?.endsWith("/movie/ana/1234/102.mp4") == true && app.player()!!.currentPosition > 0L }
        // The position is read only after the wait has seen it pass 0, so the resume check below
        // tests something real.
        val closedAt = app.player()!!.currentPosition
        back()
        // Leaving playback returns to the details, which now offer Continuar; the second back
        // closes them, and home shows Em andamento.
        rule.waitForText("Continuar")
        back()
        gone("Voltar")
        rule.onNodeWithText("Em andamento").assertExists()
        click("Caçada Final")
        click("Continuar")
        rule.waitFor { playing()?.endsWith("/movie/ana/1234/102.mp4") == true }
        // Resuming starts at or after the saved position, not from 0.
        assertTrue(app.player()!!.currentPosition >= closedAt)
        // Playing to the end turns the home label from Em andamento into Assistido.
        rule.waitFor { app.player()?.playbackState == Player.STATE_ENDED }
        back()
        back()
        rule.waitForText("Assistido")
    }

    @Test
    fun detailsClosedWhileTheyLoadStayClosed() {
        val viewModel = HomeViewModel()
        // openMovie starts a load; closing straight away must win over that load when it finishes.
        viewModel.openMovie(viewModel.vodStreams.first())
        viewModel.closeDetails()
        // runCatching swallows the waitFor timeout, which is the expected result: the state must
        // stay Hidden for the whole 3 s.
        runCatching { rule.waitFor(3_000L) { viewModel.detailState != MediaDetailState.Hidden } }
        assertEquals(MediaDetailState.Hidden, viewModel.detailState)
    }

    @Test
    fun aSeriesListsItsSeasonsAndEpisodesAndAnEpisodeMarksItInProgress() {
        open("Séries", "Todos (2)")
        click("Casa de Vidro")
        rule.waitForText("E2 • A Chave")
        rule.onNodeWithText("E1 • Piloto").assertExists()
        // Season 2 replaces the episode list, and its E1 • Retorno plays episode id 2021.
        click("Temporada 2")
        gone("E2 • A Chave")
        click("E1 • Retorno")
        rule.waitFor { playing()?.endsWith("/series/ana/1234/2021.mp4") == true }
        back()
        back()
        rule.waitForText("Em andamento")
    }
}
