package com.belbenix.popplayer.data

import com.belbenix.popplayer.data.model.Category
import com.belbenix.popplayer.data.model.FootballMatch
import com.belbenix.popplayer.data.model.LiveStream
import com.belbenix.popplayer.data.model.SeriesStream
import com.belbenix.popplayer.data.model.VodStream

/**
 * The catalogue of one sync: what ContentStore holds in memory and ContentCache keeps on disk.
 */
data class ContentSnapshot(
    val liveCategories: List<Category> = emptyList(),
    val liveStreams: List<LiveStream> = emptyList(),
    val vodCategories: List<Category> = emptyList(),
    val vodStreams: List<VodStream> = emptyList(),
    val seriesCategories: List<Category> = emptyList(),
    val seriesStreams: List<SeriesStream> = emptyList(),
    val matches: List<FootballMatch> = emptyList(),
    val cachedAtMillis: Long = 0L,
) {
    /** Channels, movies or series; categories and matches alone do not count. */
    val hasContent: Boolean
        get() = liveStreams.isNotEmpty() || vodStreams.isNotEmpty() || seriesStreams.isNotEmpty()
}
