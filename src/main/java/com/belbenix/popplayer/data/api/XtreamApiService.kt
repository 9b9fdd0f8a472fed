/*
 * Declares Retrofit calls that all hit the one endpoint, player_api.php, and differ only in their
 * query parameters. Each call sends the username and password, and action picks the operation.
 * Because these are suspend functions, each throws on a non-2xx reply or a network failure instead
 * of returning. The detail calls are decoded straight into typed responses, while the list calls
 * stay raw JSON.
 */
package com.belbenix.popplayer.data.api

import com.belbenix.popplayer.data.model.EpgResponse
import com.belbenix.popplayer.data.model.LoginResponse
import com.belbenix.popplayer.data.model.SeriesInfoResponse
import com.belbenix.popplayer.data.model.VodInfoResponse
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The Xtream panel's player_api.php: the call without an action is the login; the list calls
 * return the raw JSON, which XtreamRepository.parseList reads in whatever shape the panel sends.
 */
interface XtreamApiService {
    @GET("player_api.php")
    suspend fun login(
        @Query("username") username: String,
        @Query("password") password: String,
    ): LoginResponse

    /**
     * action has no default, so the caller must name which category list it wants.
     */
    @GET("player_api.php")
    suspend fun getCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
    ): JsonElement

    @GET("player_api.php")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams",
    ): JsonElement

    @GET("player_api.php")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_streams",
    ): JsonElement

    /**
     * As with getCategories, action has no default here, unlike the live and VOD list calls.
     */
    @GET("player_api.php")
    suspend fun getSeriesStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
    ): JsonElement

    /**
     * Gson decodes the reply straight into VodInfoResponse rather than returning a raw
     * JsonElement.
     */
    @GET("player_api.php")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: Int,
        @Query("action") action: String = "get_vod_info",
    ): VodInfoResponse

    @GET("player_api.php")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int,
        @Query("action") action: String = "get_series_info",
    ): SeriesInfoResponse

    /**
     * limit sets how many EPG entries are asked for on the one channel given by streamId.
     */
    @GET("player_api.php")
    suspend fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("limit") limit: Int,
        @Query("action") action: String = "get_short_epg",
    ): EpgResponse
}
