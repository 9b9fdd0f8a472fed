/*
 * A dispose result that does nothing, for effects that have nothing to undo.
 */
package com.belbenix.popplayer.ui.focus

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyTelevisionModeDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
