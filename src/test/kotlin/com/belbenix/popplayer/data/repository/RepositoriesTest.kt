/*
 * Runs the app's data repositories against the in-process stub server. setUp calls initStores and
 * then fetches the panel config, so every test starts with the stub's DNS list, branding and
 * banners cached in PanelConfigStore. XtreamRepository is exercised through login, the catalogue
 * lists, VOD and series info and the channel guide, while SportsRepository and TmdbRepository are
 * called directly. The expected names, ids and counts all come from the stub's data files, so
 * editing those files changes what these tests must assert.
 */
package com.belbenix.popplayer.data.repository

import com.belbenix.popplayer.Stub
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.initStores
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's repositories against the stand-in servers of stubs/. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own repository.
     */
    private val xtream = XtreamRepository()
    private val stub = Stub.server.baseUrl

    @Before
    fun setUp() {
        initStores()
        // Every test relies on this fetch: the DNS list that login works through and the branding
        // asserted below come from the stub's panel.json once it is cached.
        runBlocking { PanelConfigRepository().fetchAndCache() }
    }

    @Test
    fun panelConfigIsFetchedAndApplied() {
        // Order matters: the unreachable address comes first, and the login test relies on that to
        // show that login moves on to the second address.
        assertEquals(listOf("http://127.0.0.1:9", stub), PanelConfigStore.enabledDnsUrls())
        assertEquals("PopPlayer Stub", PanelConfigStore.appName)
        assertEquals("$stub/images/logo.png", PanelConfigStore.logoUrl)
        assertEquals(listOf("Plano anual"), PanelConfigStore.adBanners.map { it.title })
        assertEquals("5511912345678", PanelConfigStore.whatsappNumber)
    }

    @Test
    fun loginFailsOverPastTheDeadDnsAndReportsRejections() = runBlocking {
        // The first login has to get past the first DNS; once it succeeds, activeDns holds the
        // stub's URL.
        assertEquals("Active", xtream.login("ana", "1234").userInfo?.status)
        assertEquals(stub, PanelConfigStore.activeDns)
        // A wrong password does not throw here: login returns user_info with auth 0, which is what
        // the stub answers for an unknown user and password pair.
        assertEquals(0, xtream.login("ana", "errada").userInfo?.auth)
        // An expired account still logs in and reports its status; the list calls below are what
        // turn both cases into XtreamApiException.
        assertEquals("Expired", xtream.login("bia", "abcd").userInfo?.status)
        // The message depends on the account state: auth 0 gives the invalid-credentials text, and
        // a non-active status is named inside the text, as with Expired below.
        assertEquals("Usuário ou senha inválidos.", assertThrows(XtreamApiException::class.java) { runBlocking { xtream.getLiveStreams("ana", "errada") } }.message)
        assertEquals("Conta Expired. Verifique sua assinatura.", assertThrows(XtreamApiException::class.java) { runBlocking { xtream.getVodStreams("bia", "abcd") } }.message)
    }

    @Test
    fun listsAreReadInEveryShapeThePanelSends() = runBlocking {
        xtream.login("ana", "1234")
        // A plain array, an object keyed by index, and an object wrapping the array.
        assertEquals(listOf("Esportes", "Notícias"), xtream.getLiveCategories("ana", "1234").map { it.categoryName })
        assertEquals(listOf("Lançamentos", "Ação"), xtream.getVodCategories("ana", "1234").map { it.categoryName })
        assertEquals(listOf("Drama", "Comédia"), xtream.getSeriesCategories("ana", "1234").map { it.categoryName })
        assertEquals(4, xtream.getLiveStreams("ana", "1234").size)
        assertEquals(listOf(201, 202), xtream.getSeriesStreams("ana", "1234").map { it.seriesId })
        assertEquals("mkv", xtream.getVodInfo("ana", "1234", 102).movieData?.containerExtension)
        // Episode map keys are season numbers held as strings; the stub builds its seasons from
        // the same keys.
        assertEquals(setOf("1", "2"), xtream.getSeriesInfo("ana", "1234", 201).episodes?.keys)
    }

    @Test
    fun channelGuideGivesWhatIsOnNowAndNext() = runBlocking {
        xtream.login("ana", "1234")
        // Stream 11 has a current and a following programme in the stub's guide; titles arrive
        // Base64-encoded, so decodedTitle is what gets checked.
        val epg = xtream.getChannelEpg("ana", "1234", 11)
        assertEquals("Futebol ao vivo", epg.now?.decodedTitle)
        assertEquals("Resenha Esportiva", epg.next?.decodedTitle)
        // Channel 12 has no current programme, which gives a null now rather than an error.
        assertEquals(null, xtream.getChannelEpg("ana", "1234", 12).now)
    }

    @Test
    fun todaysMatchesComeFromThePanel() = runBlocking {
        val matches = SportsRepository().getTodayMatches()
        assertEquals(listOf("Flamengo", "Santos"), matches.map { it.homeTeam })
        assertEquals("SporTV", matches.first().canais?.single()?.nome)
        // The expected date is worked out the same way the stub places the first match, 40 minutes
        // before now, so the check still holds when the test runs just after midnight.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(System.currentTimeMillis() - 40 * 60_000L)), matches.first().matchDate)
    }

    @Test
    fun tmdbPicksTheEntryOfTheRightYear() = runBlocking {
        val tmdb = TmdbRepository()
        // The stub requires every query word to be in the title, so this only matches if the
        // repository searches without the "(2023)" and "[4K]" parts; the year argument then
        // narrows the results.
        val movie = tmdb.findMovie("Caçada Final (2023) [4K]", "2023")!!
        assertEquals("Um caçador aposentado volta para uma última missão.", movie.overview)
        assertEquals("6.8", movie.rating)
        assertEquals("https://image.tmdb.org/t/p/w780/cacada_bg.jpg", movie.backdropUrl)
        // Without a year, the search for this title gives the 1998 entry instead of the 2023 one.
        assertEquals("1998", tmdb.findMovie("Caçada Final", null)?.year)
        assertEquals("2022", tmdb.findSeries("Casa de Vidro")?.year)
        // A title with no match yields null, not an exception.
        assertEquals(null, tmdb.findMovie("Filme Inexistente", null))
    }
}
