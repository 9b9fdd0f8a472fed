/*
 * Decides whether tapping a football match opens it now or schedules a reminder popup shortly
 * before kickoff. handleClick asks shouldOpenNow, which looks at status text, scores and kickoff
 * time, and otherwise parses the kickoff and calls schedule, which launches a coroutine on the
 * scope given to attach. Compose state holds the visible alert and the keys of pending reminders
 * so the UI can read them, while jobs maps each key to its running coroutine. attach must be
 * called first, because without a scope schedule records nothing.
 */
package com.belbenix.popplayer.data

import androidx.compose.runtime.mutableStateOf
import com.belbenix.popplayer.data.model.FootballMatch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object MatchReminderStore {
    private val activeAlertState = mutableStateOf<MatchReminderAlert?>(null)
    private val scheduledIdsState = mutableStateOf<Set<String>>(emptySet())
    /**
     * Keyed by matchKey, so a second reminder for the same match replaces the first.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private var scope: CoroutineScope? = null

    private const val REMIND_BEFORE_MS = 5 * 60 * 1000L
    private const val POPUP_VISIBLE_MS = 10 * 1000L

    fun attach(scope: CoroutineScope) {
        this.scope = scope
    }

    val activeAlert: MatchReminderAlert?
        get() = activeAlertState.value

    val scheduledIds: Set<String>
        get() = scheduledIdsState.value

    fun dismissAlert() {
        activeAlertState.value = null
    }

    /**
     * Returns true when openNow ran and false when a reminder was scheduled instead. If the
     * kickoff time cannot be parsed, the match opens.
     */
    fun handleClick(match: FootballMatch, openNow: () -> Unit): Boolean {
        if (shouldOpenNow(match)) {
            openNow()
            return true
        }

        val kickoff = parseKickoffMillis(match)
        if (kickoff == null) {
            openNow()
            return true
        }

        schedule(match, kickoff)
        return false
    }

    fun isScheduled(match: FootballMatch): Boolean = scheduledIds.contains(matchKey(match))

    private fun schedule(match: FootballMatch, kickoffMillis: Long) {
        val id = matchKey(match)
        // The earlier job is cancelled before the scope check, so it is cancelled even when no new
        // job can start.
        jobs.remove(id)?.cancel()

        val attachedScope = scope ?: return
        val remindAt = kickoffMillis - REMIND_BEFORE_MS
        // Kickoff 20:00 at 19:50 gives remindAt 19:55 and a five-minute delay. At 19:58 the delay
        // is coerced to 0 and the popup shows at once.
        val delayMs = (remindAt - System.currentTimeMillis()).coerceAtLeast(0L)

        val alert = MatchReminderAlert(
            id = id,
            homeTeam = match.homeTeam ?: "Time 1",
            awayTeam = match.awayTeam ?: "Time 2",
            competition = match.competicao ?: "Futebol",
            kickoffLabel = match.horario.orEmpty().ifBlank { formatTime(kickoffMillis) },
            channelName = match.canais.orEmpty().firstOrNull { !it.nome.isNullOrBlank() }?.nome
        )

        // Marked as scheduled before launching. The running job removes the key again only after
        // the popup has been shown.
        scheduledIdsState.value = scheduledIdsState.value + id
        // Show the alert shortly before kickoff, hide it after a while, then forget the reminder.
        jobs[id] = attachedScope.launch {
            delay(delayMs)
            activeAlertState.value = alert
            delay(POPUP_VISIBLE_MS)
            // Clears only its own alert, so a newer alert for another match stays visible.
            if (activeAlertState.value?.id == id) activeAlertState.value = null
            jobs.remove(id)
            scheduledIdsState.value = scheduledIdsState.value - id
        }
    }

    fun shouldOpenNow(match: FootballMatch): Boolean {
        // Checks run in order: status words, then a minute or period marker, then any score, then
        // the time to kickoff.
        val status = match.status?.trim().orEmpty()
        if (status.isNotEmpty()) {
            val normalized = status.lowercase(Locale.ROOT)
            if (normalized.contains("vivo") ||
                normalized.contains("live") ||
                normalized.contains("andamento")
            ) return true
            // A status such as 35' or 2º counts as a match in progress.
            if (status.any { it.isDigit() } && (status.contains("'") || status.contains("\u00ba"))) return true
        }

        val homeScore = match.homeScore
        val awayScore = match.awayScore
        val hasScore = !homeScore.isNullOrBlank() || !awayScore.isNullOrBlank()
        if (hasScore) return true

        // Open directly from one minute before kickoff on.
        val kickoff = parseKickoffMillis(match) ?: return true
        return System.currentTimeMillis() >= kickoff - 60_000L
    }

    fun parseKickoffMillis(match: FootballMatch): Long? {
        val raw = match.horario?.trim().orEmpty()
        if (raw.isEmpty()) return null

        // Accepts forms such as "20:30", "20h30" or "9H05", using the first occurrence in the
        // text.
        val regex = Regex("(\\d{1,2})[:hH](\\d{2})")
        val matchResult = regex.find(raw) ?: return null
        val hour = matchResult.groupValues[1].toIntOrNull() ?: return null
        val minute = matchResult.groupValues[2].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null

        // Starts from the current date and time in the default time zone, so the kickoff falls on
        // today when no usable date is given.
        val calendar = Calendar.getInstance()

        val dateStr = match.matchDate?.trim().orEmpty()
        if (dateStr.isNotEmpty()) {
            // Tries the patterns in order with strict parsing and keeps the first that succeeds.
            // If none parses, the date stays today.
            val parsedDate = sequenceOf("yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy")
                .mapNotNull { pattern ->
                    runCatching {
                        SimpleDateFormat(pattern, Locale.getDefault()).apply { isLenient = false }
                            .parse(dateStr)
                    }.getOrNull()
                }
                .firstOrNull()

            if (parsedDate != null) {
                val cal = Calendar.getInstance().apply { time = parsedDate }
                calendar.set(Calendar.YEAR, cal.get(Calendar.YEAR))
                calendar.set(Calendar.MONTH, cal.get(Calendar.MONTH))
                calendar.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH))
            }
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Missing fields become empty strings joined with "|". The result is both the job id and the
     * value isScheduled checks.
     */
    private fun matchKey(match: FootballMatch): String {
        return listOf(
            match.homeTeam.orEmpty(),
            match.awayTeam.orEmpty(),
            match.horario.orEmpty(),
            match.matchDate.orEmpty(),
            match.competicao.orEmpty()
        ).joinToString("|")
    }

    /**
     * Renders the hour and minute as zero-padded HH:mm in the default time zone.
     */
    private fun formatTime(millis: Long): String {
        val calendar = Calendar.getInstance().apply { timeInMillis = millis }
        return String.format(
            "%02d:%02d",
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE)
        )
    }
}
