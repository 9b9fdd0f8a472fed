/*
 * Tests the candidate URL lists that StreamUrlBuilder builds from the base set in setUp and the
 * saved credentials: live HLS, then TS, then the plain path; movie extensions with the preferred
 * one first and never repeated; episode paths. A missing or blank id gives an empty list.
 */
package com.belbenix.popplayer.data

import com.belbenix.popplayer.data.model.Episode
import com.belbenix.popplayer.data.model.LiveStream
import com.belbenix.popplayer.data.model.VodStream
import com.belbenix.popplayer.initStores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamUrlBuilderTest {
    @Before
    fun setUp() {
        initStores()
        SessionManager.saveCredentialsOnly("ana", "1234")
        StreamUrlBuilder.setBaseUrl("tv.example:8080/")
    }

    private fun movie(id: Int?, ext: String?) = VodStream(1, "Filme", id, null, null, null, null, null, ext)

    @Test
    fun liveTriesHlsThenTsThenThePlainPath() {
        assertEquals(
            listOf("http://tv.example:8080/live/ana/1234/7.m3u8", "http://tv.example:8080/live/ana/1234/7.ts", "http://tv.example:8080/ana/1234/7"),
            StreamUrlBuilder.liveCandidates(LiveStream("Canal", 7, null, null)),
        )
        // A channel with no id yields no candidates.
        assertTrue(StreamUrlBuilder.liveCandidates(LiveStream("Canal", null, null, null)).isEmpty())
    }

    @Test
    fun vodPutsThePreferredExtensionFirstOnce() {
        // "MP4" is matched in lower case and put first, the stream's own mkv comes next, then a
        // fixed order without repeats.
        val urls = StreamUrlBuilder.movieCandidates(movie(5, "mkv"), preferredExtension = "MP4")
        assertEquals("http://tv.example:8080/movie/ana/1234/5.mp4", urls.first())
        assertEquals(listOf("mp4", "mkv", "ts", "avi", "m3u8", "mov"), urls.map { it.substringAfterLast('.') })
        // A blank preference is ignored, so the stream's own extension leads.
        assertEquals("http://tv.example:8080/movie/ana/1234/5.mkv", StreamUrlBuilder.movieCandidates(movie(5, "mkv"), " ").first())
        assertTrue(StreamUrlBuilder.movieCandidates(movie(null, "mp4")).isEmpty())
        assertEquals("http://tv.example:8080/series/ana/1234/90.avi", StreamUrlBuilder.episodeCandidates(Episode("90", 1, "Piloto", "avi")).first())
        // A blank episode id gives no candidates.
        assertTrue(StreamUrlBuilder.episodeCandidates(Episode(" ", 1, "Piloto", "avi")).isEmpty())
    }
}
