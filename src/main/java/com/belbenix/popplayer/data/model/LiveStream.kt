package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

/**
 * A live channel of get_live_streams; every field is nullable, as in VodStream.
 */
data class LiveStream(
    @SerializedName("name") val name: String?,
    @SerializedName("stream_id") val streamId: Int?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?
)
