/*
 * Holds one VOD entry as Gson reads it from JSON, mapping snake_case keys such as stream_id to
 * properties; every field is nullable, so a missing key leaves null.
 */
package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

data class VodStream(
    @SerializedName("num") val num: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("stream_id") val streamId: Int?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("year") val year: String?,
    @SerializedName("added") val added: String?,
    @SerializedName("container_extension") val containerExtension: String?
)
