/*
 * Immutable reminder data for a match, where channelName may be null.
 */
package com.belbenix.popplayer.data

data class MatchReminderAlert(
    val id: String,
    val homeTeam: String,
    val awayTeam: String,
    val competition: String,
    val kickoffLabel: String,
    val channelName: String?,
)
