package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

/**
 * A series of get_series; every field is nullable, as in VodStream.
 */
data class SeriesStream(
    @SerializedName("name") val name: String?,
    @SerializedName("series_id") val seriesId: Int?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("category_id") val categoryId: String?
)
