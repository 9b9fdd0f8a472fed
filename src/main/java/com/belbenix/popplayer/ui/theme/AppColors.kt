/*
 * Keeps the app's text and accent colours as Compose snapshot state, so composables that read them
 * recompose when they change. Colours come in through apply, which takes a PanelColors that may be
 * null, or through applyFromPrefs, which takes raw preference values. Both hand PanelColorSlot
 * values to applyText and applyUi, which parse hex strings with parseHex and fall back to built-in
 * colours. The fills, onAccent and the brushes are computed from the stored state on each read, so
 * they never need updating themselves.
 */
package com.belbenix.popplayer.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.belbenix.popplayer.data.model.PanelColorSlot
import com.belbenix.popplayer.data.model.PanelColors

/**
 * The panel's colours, held as live Compose state.
 */
object AppColors {
    /**
     * Only applyText and applyUi change these; the initial values apply until one of them runs.
     */
    var textPrimary by mutableStateOf(Color.White)
        private set
    var textSecondary by mutableStateOf(Color(0xFFC5C5D2))
        private set
    var textMuted by mutableStateOf(Color(0xFF8A8A99))
        private set
    var textGradient by mutableStateOf(false)
        private set

    var accent by mutableStateOf(Color(0xFF5424F5))
        private set
    var accentLight by mutableStateOf(Color(0xFF8B67FF))
        private set
    var uiGradient by mutableStateOf(false)
        private set
    /**
     * A 0..1 fraction taken from the UI slot's percentage and multiplied into the fills, so accent
     * itself keeps its parsed alpha.
     */
    var uiAlpha by mutableFloatStateOf(1f)
        private set

    /**
     * The alpha is accent.alpha times uiAlpha: an opaque accent with uiAlpha 0.5 gives alpha 0.5.
     */
    val accentFill: Color get() = accent.copy(alpha = (accent.alpha * uiAlpha).coerceIn(0f, 1f))
    val accentLightFill: Color get() = accentLight.copy(alpha = (accentLight.alpha * uiAlpha).coerceIn(0f, 1f))
    val onAccent: Color get() {
        // Weighted luminance of the raw accent's RGB, ignoring any alpha. The default 5424F5 gives
        // about 0.098+0.083+0.110=0.29, which is not above 0.55, so textPrimary is used rather
        // than the near-black.
        val lum = accent.red * 0.299f + accent.green * 0.587f + accent.blue * 0.114f
        return if (lum > 0.55f) Color(0xFF0C0C0E) else textPrimary
    }

    /**
     * Always a linearGradient, so callers get one Brush type; with gradient off, both stops are
     * accentFill and the fill is solid.
     */
    fun uiBrush() = if (uiGradient) {
        Brush.linearGradient(listOf(accentFill, accentLightFill))
    } else {
        Brush.linearGradient(listOf(accentFill, accentFill))
    }

    fun textBrush() = if (textGradient) {
        Brush.linearGradient(listOf(textPrimary, textSecondary))
    } else {
        Brush.linearGradient(listOf(textPrimary, textPrimary))
    }

    /**
     * A null PanelColors, or a null slot inside it, passes null on, which resets those colours to
     * their fallbacks.
     */
    fun apply(colors: PanelColors?) {
        applyText(colors?.text)
        applyUi(colors?.ui)
    }

    /**
     * The two alpha arguments are percentages, clamped to 0..100 in applyText and applyUi.
     */
    fun applyFromPrefs(
        textMode: String,
        textColor: String,
        textColor2: String,
        textAlpha: Int,
        uiMode: String,
        uiColor: String,
        uiColor2: String,
        uiAlphaPct: Int,
    ) {
        applyText(PanelColorSlot(textMode, textColor, textColor2, textAlpha))
        applyUi(PanelColorSlot(uiMode, uiColor, uiColor2, uiAlphaPct))
    }

    private fun applyText(slot: PanelColorSlot?) {
        val c0 = parseHex(slot?.color, Color.White)
        val c1 = parseHex(slot?.color2, Color(0xFFC5C5D2))
        // The percentage defaults to 100 when absent and is clamped before scaling: 150 gives 1.0
        // and 40 gives 0.4.
        val a = (slot?.alpha ?: 100).coerceIn(0, 100) / 100f
        // The nullable-String equals returns false for a null mode, so only a "gradient" mode in
        // any letter case turns this on.
        textGradient = slot?.mode.equals("gradient", ignoreCase = true)
        textPrimary = c0.copy(alpha = a)
        // In gradient mode, secondary and muted use color2; otherwise they reuse color at 78% and
        // 55% of its alpha, so a=0.4 gives 0.312 and 0.22.
        textSecondary = if (textGradient) c1.copy(alpha = a) else c0.copy(alpha = (a * 0.78f).coerceIn(0f, 1f))
        textMuted = if (textGradient) c1.copy(alpha = (a * 0.65f).coerceIn(0f, 1f)) else c0.copy(alpha = (a * 0.55f).coerceIn(0f, 1f))
    }

    private fun applyUi(slot: PanelColorSlot?) {
        val rawMain = parseHex(slot?.color, Color(0xFF5424F5))
        // A blank color2 counts as absent.
        val rawLight = slot?.color2?.takeIf { it.isNotBlank() }
        val sub = parseHex(rawLight, compositeTowardWhite(rawMain.copy(alpha = 0.75f)))
        uiAlpha = (slot?.alpha ?: 100).coerceIn(0, 100) / 100f
        uiGradient = slot?.mode.equals("gradient", ignoreCase = true)
        accent = rawMain
        // Either way the result is color2 when it parses, otherwise the main colour whitened at
        // 75% opacity.
        accentLight = if (uiGradient || rawLight != null) sub else compositeTowardWhite(rawMain.copy(alpha = 0.75f))
    }

    // Moves each RGB component halfway toward white, keeping the alpha.
    private fun compositeTowardWhite(color: Color): Color {
        // Red 0.2 becomes 0.6.
        return Color(
            red = (color.red + 1f) / 2f,
            green = (color.green + 1f) / 2f,
            blue = (color.blue + 1f) / 2f,
            alpha = color.alpha,
        )
    }

    /**
     * Trims spaces and an optional "#". Six digits are read as RRGGBB and made opaque; eight
     * digits are read with the alpha in the last two. Any other length, or a non-hex digit (toLong
     * throws and runCatching catches it), returns fallback.
     */
    fun parseHex(hex: String?, fallback: Color): Color {
        if (hex.isNullOrBlank()) return fallback
        val s = hex.trim().removePrefix("#")
        return runCatching {
            when (s.length) {
                6 -> {
                    val rgb = s.toLong(16)
                    Color(
                        red = ((rgb shr 16) and 0xFF) / 255f,
                        green = ((rgb shr 8) and 0xFF) / 255f,
                        blue = (rgb and 0xFF) / 255f,
                        alpha = 1f,
                    )
                }
                8 -> {
                    // "ff000080" gives red with alpha 128/255, about 0.5.
                    val argb = s.toLong(16)
                    Color(
                        red = ((argb shr 24) and 0xFF) / 255f,
                        green = ((argb shr 16) and 0xFF) / 255f,
                        blue = ((argb shr 8) and 0xFF) / 255f,
                        alpha = (argb and 0xFF) / 255f,
                    )
                }
                else -> fallback
            }
        }.getOrDefault(fallback)
    }
}
