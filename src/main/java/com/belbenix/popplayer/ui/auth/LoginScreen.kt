/*
 * Draws the sign-in form and hands the credentials on once AuthViewModel reports a successful
 * login. The text fields write straight into the view model's username and password, and the
 * button calls login. The screen redraws from isLoading and error. A second effect collects
 * loginSuccess and passes the trimmed username and the password to onLoginSuccess. On entry the
 * screen also switches PanelConfigStore's wallpaper slot to LOGIN, so AppBackground shows the
 * login wallpaper.
 */
package com.belbenix.popplayer.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belbenix.popplayer.data.BrandWallpaperSlot
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.ui.brand.BrandLogo
import com.belbenix.popplayer.ui.theme.AppColors
import com.belbenix.popplayer.ui.theme.appOutlinedFieldColors

/** Sign-in with the panel account; Back shows only when [onBack] is given. */
@Composable
fun LoginScreen(
    onLoginSuccess: (String, String) -> Unit,
    title: String = "Bem-vindo de volta",
    onBack: (() -> Unit)? = null,
    viewModel: AuthViewModel = viewModel(),
) {
    // The key Unit never changes, so the slot is set once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { PanelConfigStore.activeWallpaperSlot = BrandWallpaperSlot.LOGIN }
    // Collecting starts before any login call, so no success is missed.
    LaunchedEffect(viewModel) {
        // The username is trimmed, so " user " arrives as "user", while the password passes
        // exactly as typed, spaces included. Both values are read when the success arrives, not
        // when collection began.
        viewModel.loginSuccess.collect { onLoginSuccess(viewModel.username.trim(), viewModel.password) }
    }

    // The box centres the form, and widthIn caps it at 420 dp so the fields do not stretch across
    // a wide TV screen.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            BrandLogo(size = 96.dp)
            Spacer(Modifier.height(16.dp))
            // The title is painted with the theme's text gradient through the brush in TextStyle
            // rather than a flat colour.
            Text(title, style = TextStyle(brush = AppColors.textBrush()), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))
            OutlinedTextField(
                value = viewModel.username,
                onValueChange = { viewModel.username = it },
                label = { Text("Usuário") },
                singleLine = true,
                colors = appOutlinedFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            // PasswordVisualTransformation masks only what is drawn; the view model still holds
            // the plain text.
            OutlinedTextField(
                value = viewModel.password,
                onValueChange = { viewModel.password = it },
                label = { Text("Senha") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                colors = appOutlinedFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(20.dp))
            // The container is transparent so the uiBrush gradient drawn behind it in the button's
            // shape shows through. The button is disabled while a login runs, so a second press
            // cannot start another call.
            Button(
                onClick = viewModel::login,
                enabled = !viewModel.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                modifier = Modifier.fillMaxWidth().background(AppColors.uiBrush(), ButtonDefaults.shape),
            ) {
                // While loading, the spinner takes the place of the label inside the same button.
                if (viewModel.isLoading) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = AppColors.onAccent, strokeWidth = 2.dp)
                } else {
                    Text("ENTRAR", color = AppColors.onAccent, fontWeight = FontWeight.Bold)
                }
            }
            // The message and its spacer appear only while error is non-null, in a fixed colour
            // rather than one from AppColors.
            viewModel.error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = Color(0xFFFF8A8A), fontSize = 14.sp)
            }
            // With onBack null, neither the spacer nor the button is added, so the column ends at
            // the error or the sign-in button.
            if (onBack != null) {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onBack) { Text("Voltar", color = AppColors.textMuted) }
            }
        }
    }
}
