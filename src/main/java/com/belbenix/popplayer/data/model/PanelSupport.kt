/*
 * Holds a single optional support value, whatsapp, which stays null unless given.
 */
package com.belbenix.popplayer.data.model

data class PanelSupport(
    val whatsapp: String? = null
)
