package com.belbenix.popplayer.data.model

/**
 * Details shown for a movie or series, merged from the panel and TMDB.
 */
data class MediaDetails(
    val title: String,
    val overview: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val duration: String? = null
)
