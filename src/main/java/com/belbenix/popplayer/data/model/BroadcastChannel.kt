/*
 * Gson-mapped channel entry: a name plus an image URL read from "img_url".
 */
package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

data class BroadcastChannel(
    val nome: String?,
    @SerializedName("img_url") val imageUrl: String?
)
