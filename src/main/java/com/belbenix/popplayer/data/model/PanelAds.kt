/*
 * Groups banner entries with a home banner mode; banners defaults to an empty list rather than
 * null.
 */
package com.belbenix.popplayer.data.model

data class PanelAds(
    val home_banner_mode: String? = null,
    val banners: List<PanelAdBanner> = emptyList()
)
