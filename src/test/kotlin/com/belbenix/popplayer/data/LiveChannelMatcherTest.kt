/*
 * Checks how LiveChannelMatcher.findBest ranks channel names: an exact name wins first, then
 * quality breaks ties, and sportv and premier spellings match their variants. Accents and symbols
 * are folded away, and blank, one-letter or unmatched queries give null.
 */
package com.belbenix.popplayer.data

import com.belbenix.popplayer.data.model.LiveStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LiveChannelMatcherTest {
    /**
     * Each channel takes its index as the id and "1" as the last field.
     */
    private fun channels(vararg names: String) = names.mapIndexed { i, n -> LiveStream(n, i, null, "1") }

    private fun best(query: String?, vararg names: String) = LiveChannelMatcher.findBest(channels(*names), query)?.name

    @Test
    fun anExactNameBeatsABetterQualityPrefix() {
        // An exact "Globo" wins even though "Globo HD 4K" comes first and carries a higher quality
        // tag.
        assertEquals("Globo", best("Globo", "Globo HD 4K", "Globo", "Globo News"))
    }

    @Test
    fun qualityBreaksTiesWithinATier() {
        // Within one match tier FHD outranks HD and SD, whatever the list order.
        assertEquals("ESPN FHD", best("ESPN", "ESPN SD", "ESPN FHD", "ESPN HD"))
        // Equal scores keep the earliest channel.
        assertEquals("Band HD", best("Band", "Band HD", "Band Hd"))
    }

    @Test
    fun sportvVariantsMatchSportTvNames() {
        // The number still counts after the spelling is folded: "SporTV 2 HD" picks "Sport TV 2",
        // not "Sport TV 1".
        assertEquals("Sport TV 2", best("SporTV 2 HD", "Sport TV 1", "Sport TV 2"))
        assertEquals("Premiere 3", best("Premier 3", "Premiere 2", "Premiere 3"))
    }

    @Test
    fun accentsAndSymbolsAreIgnored() {
        // "&" and "e" are read as the same, and letter case and accents are ignored.
        assertEquals("TV Cultura & Arte", best("tv cultura e arte", "TV Cultura & Arte"))
        assertEquals("Telecine Ação", best("TELECINE ACAO", "Telecine Ação", "Telecine Pipoca"))
    }

    @Test
    fun blankShortOrUnknownNamesFindNothing() {
        assertNull(best(null, "Globo"))
        // A one-letter query is too short to match at all.
        assertNull(best("G", "Globo"))
        assertNull(best("Record", "Globo", "SBT"))
    }
}
