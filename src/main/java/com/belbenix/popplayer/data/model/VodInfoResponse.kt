/*
 * Holds the reply of get_vod_info: info carries the movie's descriptive fields and images, and
 * movieData carries the container extension of its file.
 */
package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

/**
 * get_vod_info: the panel's details of a movie, and the file behind it.
 */
data class VodInfoResponse(
    @SerializedName("info") val info: VodInfo?,
    @SerializedName("movie_data") val movieData: MovieData?
)

/**
 * plot and description are separate keys and either may be null, while duration, rating and
 * release_date stay text as sent.
 */
data class VodInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("movie_image") val movieImage: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("duration") val duration: String?
)

/**
 * containerExtension is null when the panel omits it.
 */
data class MovieData(
    @SerializedName("container_extension") val containerExtension: String?
)
