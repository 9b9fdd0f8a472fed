/*
 * Holds TMDB search replies. Gson sets only the keys that are present, so a movie result leaves
 * name and firstAirDate null, and a series result leaves title and releaseDate null.
 */
package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

/**
 * One result of TMDB's search/movie (title, release_date) or search/tv (name, first_air_date).
 */
data class TmdbSearchResult(
    @SerializedName("title") val title: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("overview") val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("first_air_date") val firstAirDate: String?,
    @SerializedName("vote_average") val voteAverage: Double?
)

/**
 * results stays null when the reply has no results key, which is not the same as an empty list.
 */
data class TmdbSearchResponse(
    @SerializedName("results") val results: List<TmdbSearchResult>?
)
