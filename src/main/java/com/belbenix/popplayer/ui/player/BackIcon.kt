package com.belbenix.popplayer.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.belbenix.popplayer.ui.theme.AppColors

// Ícone de voltar do player.
internal val backIcon: @Composable () -> Unit = {
  Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = AppColors.textPrimary)
}
