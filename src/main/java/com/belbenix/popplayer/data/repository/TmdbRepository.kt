/*
 * Searches TMDB for a movie or series title and turns one hit into MediaDetails. Both lookups
 * clean the title, search with it, pick a result by year and map it.
 */
package com.belbenix.popplayer.data.repository

import com.belbenix.popplayer.data.api.RetrofitClient
import com.belbenix.popplayer.data.model.MediaDetails
import com.belbenix.popplayer.data.model.TmdbSearchResult
import java.util.Locale

class TmdbRepository {
    private val api = RetrofitClient.tmdbApiService

    suspend fun findMovie(title: String, year: String?): MediaDetails? {
        // A blank key returns null before any network call.
        if (TMDB_API_KEY.isBlank()) return null

        val clean = title.clean()
        val response = api.searchMovie(TMDB_API_KEY, clean)
        return (response.results ?: emptyList()).chooseBest(year)?.toDetails(title)
    }

    suspend fun findSeries(title: String, year: String? = null): MediaDetails? {
        if (TMDB_API_KEY.isBlank()) return null

        val clean = title.clean()
        val response = api.searchSeries(TMDB_API_KEY, clean)
        return (response.results ?: emptyList()).chooseBest(year)?.toDetails(title)
    }

    private fun List<TmdbSearchResult>.chooseBest(expectedYear: String?): TmdbSearchResult? {
        if (isEmpty()) return null
        // For example, "2019-05-01" becomes "2019"; a null year matches nothing, so the first
        // result is used.
        val year = expectedYear?.take(4)
        return firstOrNull { result ->
            year != null && (result.releaseDate ?: result.firstAirDate)?.startsWith(year) == true
        } ?: first()
    }

    /**
     * The title falls back to name, then to the caller's raw title; a rating of 7.46 becomes
     * "7.5", with a dot because of Locale.US.
     */
    private fun TmdbSearchResult.toDetails(fallbackTitle: String): MediaDetails {
        val date = releaseDate ?: firstAirDate
        return MediaDetails(
            title = title ?: name ?: fallbackTitle,
            overview = overview,
            posterUrl = posterPath?.let { IMAGE_BASE_URL + it },
            backdropUrl = backdropPath?.let { IMAGE_BASE_URL + it },
            year = date?.take(4),
            rating = voteAverage?.let { String.format(Locale.US, "%.1f", it) }
        )
    }

    private fun String.clean(): String {
        // For example, "Movie (2019) [4K]" loses 2019, then "()" and "[4K]", and trims to "Movie";
        // inner spaces are not collapsed.
        return replace(Regex("\\b(19|20)\\d{2}\\b"), "")
            .replace(Regex("\\[[^]]*]|\\([^)]*\\)"), "")
            .replace(Regex("\\b(4K|FHD|HD|DUB|LEG)\\b", RegexOption.IGNORE_CASE), "")
            .trim()
    }

    private companion object {
        const val IMAGE_BASE_URL = "https://image.tmdb.org/t/p/w780"
        const val TMDB_API_KEY = "YOUR_TMDB_API_KEY"
    }
}
