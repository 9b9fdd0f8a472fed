/*
 * Holds one entry of get_series_info's seasons list: its number and name.
 */
package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

data class Season(
    @SerializedName("season_number") val seasonNumber: Int?,
    @SerializedName("name") val name: String?
)
