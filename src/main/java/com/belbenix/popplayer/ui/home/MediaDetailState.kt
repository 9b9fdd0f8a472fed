/*
 * Models the state of the media detail view: hidden, loading, an error message, or loaded details
 * for a movie or a series. A movie can carry an optional container extension. A series carries all
 * of its seasons, its episodes grouped by season key, and the season that is currently selected.
 */
package com.belbenix.popplayer.ui.home

import com.belbenix.popplayer.data.model.Episode
import com.belbenix.popplayer.data.model.MediaDetails
import com.belbenix.popplayer.data.model.Season
import com.belbenix.popplayer.data.model.SeriesStream
import com.belbenix.popplayer.data.model.VodStream

sealed interface MediaDetailState {
    data object Hidden : MediaDetailState
    data object Loading : MediaDetailState

    data class Movie(
        val stream: VodStream,
        val details: MediaDetails,
        val containerExtension: String? = null
    ) : MediaDetailState

    /**
     * The episodes map goes from a season key to that season's list, and selectedSeason holds one
     * such key.
     */
    data class Series(
        val stream: SeriesStream,
        val details: MediaDetails,
        val seasons: List<Season>,
        val episodes: Map<String, List<Episode>>,
        val selectedSeason: String
    ) : MediaDetailState

    data class Error(val message: String) : MediaDetailState
}
