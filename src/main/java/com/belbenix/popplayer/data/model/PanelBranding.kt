/*
 * Holds optional logo and wallpaper values for the splash, login and home screens, each null
 * unless given.
 */
package com.belbenix.popplayer.data.model

data class PanelBranding(
    val logo: String? = null,
    val wallpaper_splash: String? = null,
    val wallpaper_login: String? = null,
    val wallpaper_home: String? = null
)
