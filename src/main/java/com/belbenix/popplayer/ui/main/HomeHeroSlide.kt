/*
 * Holds one home hero slide: an optional image URL, text lines, an enabled flag and a click
 * action.
 */
package com.belbenix.popplayer.ui.main

/**
 * Every text field defaults to empty, and onClick defaults to doing nothing.
 */
internal data class HomeHeroSlide(
    val imageUrl: String?,
    val eyebrow: String = "",
    val title: String = "",
    val subtitle: String = "",
    val ctaLabel: String = "",
    val enabled: Boolean = true,
    val onClick: () -> Unit = {}
)
