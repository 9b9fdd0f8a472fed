/*
 * Holds what playback of an on-demand title needs: a title, a list of stream URLs and a content
 * key.
 */
package com.belbenix.popplayer.ui.home

data class VodPlayback(
    val title: String,
    val streamUrls: List<String>,
    val contentKey: String
)
