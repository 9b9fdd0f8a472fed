package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

/**
 * A match of today's list; every field is nullable, the scores stay text ("2") as the panel
 * sends them.
 */
data class FootballMatch(
    @SerializedName("time_casa") val homeTeam: String?,
    @SerializedName("time_fora") val awayTeam: String?,
    @SerializedName("competicao") val competicao: String?,
    @SerializedName("horario") val horario: String?,
    @SerializedName("data") val matchDate: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("placar_casa") val homeScore: String?,
    @SerializedName("placar_fora") val awayScore: String?,
    @SerializedName("canais") val canais: List<BroadcastChannel>?
)
