package com.belbenix.popplayer.data.model

import com.google.gson.annotations.SerializedName

/**
 * The reply of player_api.php without an action; user_info is null when the panel sends none.
 */
data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?
)

/**
 * auth is 1 for a known account and 0 for a rejected one; status is "Active" for a usable one.
 */
data class UserInfo(
    @SerializedName("auth") val auth: Int?,
    @SerializedName("status") val status: String?
)
