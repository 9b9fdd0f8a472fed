/*
 * Wraps content in a dark Material 3 theme that takes its accent, text and outline roles from
 * AppColors, while the background and surface tones stay fixed. PopPlayerTheme reads AppColors
 * state during composition, so an apply call makes it rebuild the scheme. appOutlinedFieldColors
 * gives outlined text fields the same AppColors roles.
 */
package com.belbenix.popplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun PopPlayerTheme(content: @Composable () -> Unit) {
    // Secondary and tertiary both use the light accent fill, and every on-colour is onAccent,
    // which depends only on the main accent.
    val colorScheme = darkColorScheme(
        primary = AppColors.accentFill,
        onPrimary = AppColors.onAccent,
        secondary = AppColors.accentLightFill,
        onSecondary = AppColors.onAccent,
        tertiary = AppColors.accentLightFill,
        onTertiary = AppColors.onAccent,
        background = Color(0xFF03070D),
        onBackground = AppColors.textPrimary,
        surface = Color(0xFF0A111C),
        onSurface = AppColors.textPrimary,
        surfaceVariant = Color(0xFF141B27),
        onSurfaceVariant = AppColors.textSecondary,
        outline = AppColors.textMuted,
    )

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}

/**
 * The border copies set alpha outright to 0.55 and 0.35, replacing whatever alpha textMuted got
 * from applyText.
 */
@Composable
fun appOutlinedFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppColors.textPrimary,
    unfocusedTextColor = AppColors.textPrimary,
    disabledTextColor = AppColors.textMuted,
    cursorColor = AppColors.accentFill,
    focusedBorderColor = AppColors.accentFill,
    unfocusedBorderColor = AppColors.textMuted.copy(alpha = 0.55f),
    disabledBorderColor = AppColors.textMuted.copy(alpha = 0.35f),
    focusedLeadingIconColor = AppColors.accentFill,
    unfocusedLeadingIconColor = AppColors.textMuted,
    focusedTrailingIconColor = AppColors.textPrimary,
    unfocusedTrailingIconColor = AppColors.textMuted,
    focusedLabelColor = AppColors.accentFill,
    unfocusedLabelColor = AppColors.textMuted,
    focusedPlaceholderColor = AppColors.textMuted,
    unfocusedPlaceholderColor = AppColors.textMuted,
)
