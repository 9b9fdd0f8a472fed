package com.belbenix.popplayer.data.model

/**
 * An episode of get_series_info; the field names are the panel's JSON keys.
 */
data class Episode(
    val id: String?,
    val episode_num: Int?,
    val title: String?,
    val container_extension: String?
)
