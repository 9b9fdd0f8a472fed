/*
 * On dispose, removes the key listeners from the view and, when present, from the decor view, so
 * neither one keeps handling keys.
 */
package com.belbenix.popplayer.ui.focus

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class TelevisionModeDisposable(
    private val view: View,
    private val decor: View?
) : DisposableEffectResult {
    override fun dispose() {
        view.setOnKeyListener(null)
        decor?.setOnKeyListener(null)
    }
}
