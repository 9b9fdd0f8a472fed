/*
 * Returns today's football matches by calling the sports API service directly, with no caching or
 * mapping.
 */
package com.belbenix.popplayer.data.repository

import com.belbenix.popplayer.data.api.RetrofitClient
import com.belbenix.popplayer.data.model.FootballMatch

class SportsRepository {
    suspend fun getTodayMatches(): List<FootballMatch> {
        return RetrofitClient.sportsApiService.getTodayMatches()
    }
}
