/*
 * Checks the values EpgListing derives: timestamps scaled from seconds or kept as milliseconds, a
 * fallback to the start text, titles decoded from base64 or kept as plain text, and progress and
 * now-playing measured against the start–stop window with its override flag.
 */
package com.belbenix.popplayer.data

import com.belbenix.popplayer.data.model.EpgListing
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgListingTest {
    private val now = 1_700_000_000_000L

    @Test
    fun secondsAreScaledAndMillisecondsKept() {
        // The string "1700000000" holds seconds and comes out as 1_700_000_000_000 ms, while a
        // stop already in milliseconds is left as it is.
        val listing = EpgListing(startTimestamp = JsonPrimitive("1700000000"), stopTimestamp = JsonPrimitive(1_700_003_600_000L))
        assertEquals(now, listing.startMs)
        assertEquals(now + 3_600_000L, listing.endMs)
        // Without a timestamp the start text is read.
        assertTrue(EpgListing(start = "2024-01-01 10:00:00").startMs > 0L)
        // Start text that cannot be parsed yields 0.
        assertEquals(0L, EpgListing(start = "amanhã").startMs)
    }

    @Test
    fun base64TextIsDecodedAndPlainTextKept() {
        assertEquals("Jornal da Tarde", EpgListing(title = "Sm9ybmFsIGRhIFRhcmRl").decodedTitle)
        // Text that is not base64 comes back trimmed and otherwise untouched; an empty title gets
        // the placeholder on the next line.
        assertEquals("Jornal: 10h!", EpgListing(title = " Jornal: 10h! ").decodedTitle)
        assertEquals("Programa sem título", EpgListing(title = "").decodedTitle)
        assertEquals("", EpgListing().decodedDescription)
    }

    @Test
    fun progressAndNowPlayingFollowTheWindowUnlessFlagged() {
        val window = EpgListing(startTimestamp = JsonPrimitive(now), stopTimestamp = JsonPrimitive(now + 60_000L))
        // Thirty seconds into a one-minute window gives 0.5; two minutes in is clamped to 1.
        assertEquals(0.5f, window.progressFraction(now + 30_000L), 0.001f)
        assertEquals(1f, window.progressFraction(now + 120_000L), 0.001f)
        assertTrue(window.isCurrentlyPlaying(now))
        // The stop instant itself no longer counts as playing, so the window is closed at start
        // and open at stop.
        assertFalse(window.isCurrentlyPlaying(now + 60_000L))
        // A stop one millisecond before the start gives zero progress and is never current unless
        // the nowPlaying flag forces it.
        val reversed = EpgListing(startTimestamp = JsonPrimitive(now), stopTimestamp = JsonPrimitive(now - 1L))
        assertEquals(0f, reversed.progressFraction(now), 0f)
        assertFalse(reversed.isCurrentlyPlaying(now))
        assertTrue(reversed.copy(nowPlaying = JsonPrimitive(true)).isCurrentlyPlaying(now))
    }
}
