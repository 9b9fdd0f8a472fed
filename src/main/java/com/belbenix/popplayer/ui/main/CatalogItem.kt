package com.belbenix.popplayer.ui.main

/**
 * Cartão de catálogo.
 */
internal data class CatalogItem(
    val title: String?,
    val image: String?,
    val rating: String?,
    val source: Any? = null,
    val watched: Boolean = false,
    val inProgress: Boolean = false
)
