/*
 * Boots the app and routes between its screens. The activity first initializes the persisted
 * stores and starts a background panel-config refresh, then hands the window to a Compose
 * navigation graph. AppNavigation picks the first screen from whether a session or saved profiles
 * exist, then moves between splash, login, profile picker and home. Each navigation pops the whole
 * back stack, so Back never returns to an earlier flow. Credentials are saved before the splash
 * runs, and cached content is cleared before a profile is activated and on logout.
 */
package com.belbenix.popplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.belbenix.popplayer.data.ContentCache
import com.belbenix.popplayer.data.ContentStore
import com.belbenix.popplayer.data.MatchReminderStore
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.data.ProfileStore
import com.belbenix.popplayer.data.SessionManager
import com.belbenix.popplayer.data.WatchProgressStore
import com.belbenix.popplayer.data.repository.PanelConfigRepository
import com.belbenix.popplayer.ui.auth.LoginScreen
import com.belbenix.popplayer.ui.brand.AppBackground
import com.belbenix.popplayer.ui.focus.DisableSystemFocusHighlightEffect
import com.belbenix.popplayer.ui.focus.TelevisionModeEffect
import com.belbenix.popplayer.ui.main.MainScreen
import com.belbenix.popplayer.ui.profile.ProfilePickerScreen
import com.belbenix.popplayer.ui.splash.SplashScreen
import com.belbenix.popplayer.ui.theme.PopPlayerTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ProfileStore reads the session and binds the per-profile stores, so it comes after them.
        SessionManager.initialize(this)
        ContentCache.initialize(this)
        WatchProgressStore.initialize(this)
        ProfileStore.initialize(this)
        PanelConfigStore.initialize(this)
        // Any coroutine started in lifecycleScope is cancelled when this activity is destroyed.
        MatchReminderStore.attach(lifecycleScope)
        // The DNS list is then there before a first sign-in.
        lifecycleScope.launch { PanelConfigRepository().refreshQuietly() }

        setContent {
            val view = LocalView.current
            TelevisionModeEffect(view, window.decorView)
            DisableSystemFocusHighlightEffect(view)
            PopPlayerTheme { AppBackground { AppNavigation() } }
        }
    }
}

@Composable
fun AppNavigation() {
    val navController = rememberNavController()

    // With no keys, remember computes this only once for this composition, so a later session or
    // profile change does not move the start route. Every later change of screen goes through
    // navigate instead.
    val startDestination = remember {
        when {
            // A stored session opens the splash with sync false, so SplashScreen gets forceRefresh
            // = false.
            SessionManager.hasSession -> "splash/false"
            // Reached only without a session: saved profiles lead to the picker, and none lead to
            // the plain login route.
            ProfileStore.hasProfiles -> "profiles"
            else -> "login"
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {

        composable(
            "splash/{sync}",
            arguments = listOf(navArgument("sync") { type = NavType.BoolType })
        ) {
            // If the entry has no arguments bundle, sync falls back to false.
            val sync = it.arguments?.getBoolean("sync") ?: false
            SplashScreen(
                onNeedLogin = {
                    if (ProfileStore.hasProfiles) goProfiles(navController)
                    else goLogin(navController)
                },
                onReady = {
                    navController.navigate("home") {
                        // popUpTo(0) with inclusive pops every entry, so home becomes the only
                        // entry on the stack and Back leaves the app.
                        popUpTo(0) { inclusive = true }
                    }
                },
                forceRefresh = sync,
            )
        }

        composable(
            "login/{addProfile}",
            arguments = listOf(navArgument("addProfile") { type = NavType.BoolType })
        ) {
            val addProfile = it.arguments?.getBoolean("addProfile") ?: false
            // When addProfile is true, a back action to the picker is offered only if profiles
            // already exist. Otherwise null is passed, because the stack was cleared and there is
            // no screen to return to.
            LoginScreen(
                onLoginSuccess = { user, pass ->
                    SessionManager.save(user, pass)
                    goSplash(navController, sync = true)
                },
                title = if (addProfile) "Adicionar perfil" else "Bem-vindo de volta",
                onBack = if (addProfile && ProfileStore.hasProfiles) {
                    { goProfiles(navController) }
                } else {
                    null
                },
            )
        }

        // Rota de login sem argumento
        composable("login") {
            // goLogin always appends an argument, so this route is reached only as the start
            // destination. It uses LoginScreen's own default title and back handling.
            LoginScreen(
                onLoginSuccess = { user, pass ->
                    SessionManager.save(user, pass)
                    goSplash(navController, sync = true)
                },
            )
        }

        composable("profiles") {
            // ContentStore is cleared before the new profile is activated, and the splash then
            // runs with sync true to force a refresh for that profile.
            ProfilePickerScreen(
                onSelectProfile = { profile ->
                    ContentStore.clear()
                    ProfileStore.activate(profile.id)
                    goSplash(navController, sync = true)
                },
                onAddProfile = {
                    goLogin(navController, addProfile = true)
                },
                onDeletedAll = {
                    goLogin(navController)
                },
            )
        }

        composable("home") {
            // Logout drops the credentials and the active session but keeps the saved profiles.
            // That is why it falls back to the picker whenever any profile remains.
            MainScreen(
                onLogout = {
                    SessionManager.clearCredentialsOnly()
                    ProfileStore.deactivateSession()
                    ContentStore.clear()
                    if (ProfileStore.hasProfiles) goProfiles(navController)
                    else goLogin(navController)
                },
                onSyncNow = {
                    goSplash(navController, sync = true)
                },
                onSwitchProfile = {
                    goProfiles(navController)
                },
            )
        }
    }
}

/**
 * sync becomes the route segment, so sync = true navigates to "splash/true".
 */
private fun goSplash(navController: NavHostController, sync: Boolean) {
    navController.navigate("splash/$sync") {
        popUpTo(0) { inclusive = true }
    }
}

private fun goProfiles(navController: NavHostController) {
    navController.navigate("profiles") {
        popUpTo(0) { inclusive = true }
    }
}

private fun goLogin(
    navController: NavHostController,
    addProfile: Boolean = false,
) {
    // The argument is always present, so addProfile false gives "login/false" and the title
    // "Bem-vindo de volta" with no back action.
    val route = if (addProfile) "login/true" else "login/false"
    navController.navigate(route) {
        popUpTo(0) { inclusive = true }
    }
}
