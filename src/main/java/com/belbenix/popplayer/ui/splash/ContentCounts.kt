/*
 * Holds the number of live channels, movies and series. from() takes each snapshot list's size,
 * and the zero defaults serve before anything is counted.
 */
package com.belbenix.popplayer.ui.splash

import com.belbenix.popplayer.data.ContentSnapshot

data class ContentCounts(
    val channels: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
) {
    companion object {
        fun from(snapshot: ContentSnapshot): ContentCounts =
            ContentCounts(
                channels = snapshot.liveStreams.size,
                movies = snapshot.vodStreams.size,
                series = snapshot.seriesStreams.size,
            )
    }
}
