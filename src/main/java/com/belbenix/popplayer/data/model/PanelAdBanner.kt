/*
 * Holds one banner entry's id, title, subtitle, link and image, each optional and null unless
 * given.
 */
package com.belbenix.popplayer.data.model

data class PanelAdBanner(
    val id: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val link_url: String? = null,
    val image: String? = null
)
