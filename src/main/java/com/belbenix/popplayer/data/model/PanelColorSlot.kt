/*
 * Describes one color setting as a mode, two colors and an alpha, all nullable.
 */
package com.belbenix.popplayer.data.model

data class PanelColorSlot(
    val mode: String? = null,
    val color: String? = null,
    val color2: String? = null,
    val alpha: Int? = null
)
