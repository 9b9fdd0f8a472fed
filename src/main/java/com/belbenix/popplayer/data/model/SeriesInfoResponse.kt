/*
 * Holds the reply of get_series_info: the show's details, its list of seasons, and each season's
 * episodes grouped under a string key. Gson fills only the keys that are present, so any missing
 * part stays null.
 */
package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

/**
 * get_series_info: episodes are keyed by season number as text ("1", "2", ...).
 */
data class SeriesInfoResponse(
    @SerializedName("info") val info: SeriesInfo?,
    @SerializedName("seasons") val seasons: List<Season>?,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>?
)

/**
 * backdropPath is a list of image URLs rather than one string, and release_date and rating stay
 * text as the panel sends them.
 */
data class SeriesInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?
)
