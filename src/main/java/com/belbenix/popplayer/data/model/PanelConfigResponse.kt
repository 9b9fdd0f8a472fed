/*
 * Top-level config that nests the DNS list with the branding, ads, support and color sections
 * beside the app name and update time; ok defaults to false and dns to an empty list, so a bare
 * instance reads as not ok with no entries.
 */
package com.belbenix.popplayer.data.model

data class PanelConfigResponse(
    val ok: Boolean = false,
    val app_name: String? = null,
    val updated_at: Long? = null,
    val dns: List<PanelDns> = emptyList(),
    val branding: PanelBranding? = null,
    val ads: PanelAds? = null,
    val support: PanelSupport? = null,
    val colors: PanelColors? = null
)
