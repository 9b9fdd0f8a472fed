package com.belbenix.popplayer.data

/** The screen whose panel wallpaper AppBackground shows. */
enum class BrandWallpaperSlot {
    SPLASH,
    LOGIN,
    HOME,
}
