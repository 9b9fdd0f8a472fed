/*
 * Lists the six main sections, from home through settings.
 */
package com.belbenix.popplayer.ui.home

enum class MainSection {
    HOME,
    CHANNELS,
    MOVIES,
    SERIES,
    FOOTBALL,
    SETTINGS
}
