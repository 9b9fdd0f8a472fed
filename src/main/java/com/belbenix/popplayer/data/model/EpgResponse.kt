/*
 * Gson wrapper for the "epg_listings" array, which may be null.
 */
package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

data class EpgResponse(
    @SerializedName("epg_listings") val listings: List<EpgListing>? = null
)
