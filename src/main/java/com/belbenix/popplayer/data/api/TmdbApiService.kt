/*
 * Searches TMDB for movies and TV series by title; both calls return the same TmdbSearchResponse
 * shape.
 */
package com.belbenix.popplayer.data.api

import com.belbenix.popplayer.data.model.TmdbSearchResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface TmdbApiService {
    /**
     * The API key goes out as a query parameter, and language is pt-BR unless the caller passes
     * another.
     */
    @GET("search/movie")
    suspend fun searchMovie(
        @Query("api_key") apiKey: String,
        @Query("query") query: String,
        @Query("language") language: String = "pt-BR",
    ): TmdbSearchResponse

    @GET("search/tv")
    suspend fun searchSeries(
        @Query("api_key") apiKey: String,
        @Query("query") query: String,
        @Query("language") language: String = "pt-BR",
    ): TmdbSearchResponse
}
