package com.belbenix.popplayer.data.model

/**
 * Agregado de EPG por canal.
 */
data class ChannelEpg(
    val streamId: Int,
    val now: EpgListing? = null,
    val next: EpgListing? = null,
    val listings: List<EpgListing> = emptyList()
)
