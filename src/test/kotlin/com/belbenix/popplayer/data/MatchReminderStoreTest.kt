/*
 * Tests MatchReminderStore on football matches: which ones open at once (a live status, a minute
 * or half marker, a score, an unreadable time, or a kickoff that is near), how kickoff
 * milliseconds are read from loose time and date text, and how a later match gets a reminder. The
 * reminder is due five minutes before kickoff, shows for ten seconds and then unschedules itself.
 * That test attaches a TestScope, so virtual time is moved by hand while kickoff comes from the
 * real clock.
 */
package com.belbenix.popplayer.data

import com.belbenix.popplayer.data.model.BroadcastChannel
import com.belbenix.popplayer.data.model.FootballMatch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchReminderStoreTest {
    /**
     * Fixed teams and competition, with one broadcast channel whose name the alert reports.
     */
    private fun match(horario: String?, date: String? = null, status: String? = null, home: String? = null) =
        FootballMatch("Santos", "Grêmio", "Copa", horario, date, status, home, null, listOf(BroadcastChannel("Premiere", null)))

    /** A match kicking off [minutes] from now, dated on its kickoff's day. */
    private fun matchIn(minutes: Int): FootballMatch {
        // Both the time and the date are formatted from the same instant, with seconds dropped, so
        // kickoff falls up to a minute before the asked offset.
        val at = Date(System.currentTimeMillis() + minutes * 60_000L)
        return match(SimpleDateFormat("HH:mm", Locale.ROOT).format(at), SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(at))
    }

    @Test
    fun liveStatusScoresAndImminentKickoffOpenNow() {
        assertTrue(MatchReminderStore.shouldOpenNow(match("20:00", status = "AO VIVO")))
        assertTrue(MatchReminderStore.shouldOpenNow(match("20:00", status = "35'")))
        assertTrue(MatchReminderStore.shouldOpenNow(match("20:00", status = "2º")))
        // A home score with no time at all counts as started.
        assertTrue(MatchReminderStore.shouldOpenNow(match(null, home = "0")))
        // A time that cannot be read opens at once instead of being scheduled.
        assertTrue(MatchReminderStore.shouldOpenNow(match("sem horário")))
        assertTrue(MatchReminderStore.shouldOpenNow(matchIn(0)))
        // Two hours ahead is too far to open.
        assertFalse(MatchReminderStore.shouldOpenNow(matchIn(120)))
        // A date far ahead with a status that is not a live marker stays closed.
        assertFalse(MatchReminderStore.shouldOpenNow(match("20:00", "2999-01-01", status = "Agendado 2")))
    }

    @Test
    fun kickoffReadsTheTimeAndTheFirstDatePatternThatParses() {
        // The time is found inside "Hoje 20h30" and the date is read as day/month/year; seconds
        // come out as 0.
        val at = Calendar.getInstance().apply { timeInMillis = MatchReminderStore.parseKickoffMillis(match("Hoje 20h30", "25/12/2030"))!! }
        assertEquals(listOf(2030, Calendar.DECEMBER, 25, 20, 30, 0), listOf(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH], at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], at[Calendar.SECOND]))
        val today = Calendar.getInstance()
        // A date that no pattern parses falls back to today's date with the given time.
        val noDate = Calendar.getInstance().apply { timeInMillis = MatchReminderStore.parseKickoffMillis(match("08:05", "amanhã"))!! }
        assertEquals(today[Calendar.DAY_OF_YEAR], noDate[Calendar.DAY_OF_YEAR])
        // Hour 25 is rejected, and so is an empty time.
        assertNull(MatchReminderStore.parseKickoffMillis(match("25:00")))
        assertNull(MatchReminderStore.parseKickoffMillis(match("")))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun aLaterMatchSchedulesAnAlertFiveMinutesBeforeKickoffThatClearsItself() {
        val scope = TestScope(StandardTestDispatcher())
        MatchReminderStore.attach(scope)
        val later = matchIn(10)
        var opened = false
        // For a later match handleClick returns false and does not run the callback; it schedules
        // the reminder instead.
        assertFalse(MatchReminderStore.handleClick(later) { opened = true })
        assertFalse(opened)
        assertTrue(MatchReminderStore.isScheduled(later))

        // Due five minutes before kickoff, shown for ten seconds.
        val dueIn = MatchReminderStore.parseKickoffMillis(later)!! - 5 * 60_000L - System.currentTimeMillis()
        // Stopping two seconds short and then stepping four seconds more crosses the due point
        // with slack for wall-clock drift.
        scope.advanceTimeBy(dueIn - 2_000L)
        scope.runCurrent()
        assertNull(MatchReminderStore.activeAlert)
        scope.advanceTimeBy(4_000L)
        scope.runCurrent()
        assertEquals("Premiere", MatchReminderStore.activeAlert?.channelName)
        // Ten seconds later the alert is gone and the match is no longer scheduled.
        scope.advanceTimeBy(10_000L)
        scope.runCurrent()
        assertNull(MatchReminderStore.activeAlert)
        assertFalse(MatchReminderStore.isScheduled(later))

        // A live match makes handleClick return true and run the callback at once.
        assertTrue(MatchReminderStore.handleClick(match("20:00", status = "Ao vivo")) { opened = true })
        assertTrue(opened)
    }
}
