/*
 * Splash screen states: login needed, loading with message and counts, ready, or an error noting
 * whether cached content exists.
 */
package com.belbenix.popplayer.ui.splash

sealed interface SplashState {
    data object NeedsLogin : SplashState

    data class Loading(
        val message: String,
        val counts: ContentCounts = ContentCounts(),
        val isSync: Boolean = false,
    ) : SplashState

    data object Ready : SplashState

    data class Error(
        val message: String,
        val hasCachedContent: Boolean,
    ) : SplashState
}
