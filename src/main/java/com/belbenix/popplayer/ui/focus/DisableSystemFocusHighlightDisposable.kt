/*
 * Puts back a view's saved default focus highlight setting when the owning Compose effect is
 * disposed.
 */
package com.belbenix.popplayer.ui.focus

import android.os.Build
import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class DisableSystemFocusHighlightDisposable(
    private val view: View,
    private val previous: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        // The defaultFocusHighlightEnabled property exists only from API 26, so older devices skip
        // the restore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.defaultFocusHighlightEnabled = previous
        }
    }
}
