/*
 * Gson-mapped category whose id and display name come from "category_id" and "category_name".
 */
package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
)
