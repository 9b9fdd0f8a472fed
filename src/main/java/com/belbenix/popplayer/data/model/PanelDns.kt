/*
 * One DNS entry with an optional id, name and url; priority defaults to 99 when not supplied.
 */
package com.belbenix.popplayer.data.model

data class PanelDns(
    val id: String? = null,
    val name: String? = null,
    val url: String? = null,
    val priority: Int = 99
)
