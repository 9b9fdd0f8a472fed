/*
 * Pairs two optional color slots, one for text and one for the UI, each a PanelColorSlot.
 */
package com.belbenix.popplayer.data.model

data class PanelColors(
    val text: PanelColorSlot? = null,
    val ui: PanelColorSlot? = null
)
