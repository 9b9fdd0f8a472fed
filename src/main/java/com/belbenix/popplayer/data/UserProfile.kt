/*
 * One saved login, with its avatar color index and creation time in epoch milliseconds.
 */
package com.belbenix.popplayer.data

data class UserProfile(
    val id: String,
    val username: String,
    val password: String,
    val colorIndex: Int,
    val createdAt: Long = System.currentTimeMillis()
)
