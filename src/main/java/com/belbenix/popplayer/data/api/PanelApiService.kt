package com.belbenix.popplayer.data.api

import com.belbenix.popplayer.data.model.FootballMatch
import com.belbenix.popplayer.data.model.PanelConfigResponse
import retrofit2.http.GET
import retrofit2.http.Query

/** The panel's config service: branding, colours, ads, support and the DNS list. */
interface PanelApiService {
    @GET("api/config")
    suspend fun getConfig(@Query("key") key: String): PanelConfigResponse
}

/** Today's football matches, served from the panel's base URL. */
interface SportsApiService {
    @GET("api/matches/today")
    suspend fun getTodayMatches(): List<FootballMatch>
}
