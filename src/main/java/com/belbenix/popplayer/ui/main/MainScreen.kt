/*
 * Hosts the main catalogue: a section bar, the selected section beneath it, and on top the details
 * overlay, the VOD player and any match reminder alert, all driven by HomeViewModel. Several
 * LaunchedEffects turn view-model state into actions. A pending fullscreen request is applied and
 * then consumed, a null playback leads to closePlayback, and opening or closing an overlay moves
 * the remote's focus. The section area's focus group is given overlayOpen, and the details
 * overlay's focus group is given whether the player is open, so each layer is told when something
 * sits above it.
 */
package com.belbenix.popplayer.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belbenix.popplayer.data.BrandWallpaperSlot
import com.belbenix.popplayer.data.MatchReminderAlert
import com.belbenix.popplayer.data.MatchReminderStore
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.ui.brand.BrandLogo
import com.belbenix.popplayer.ui.focus.RequestInitialFocus
import com.belbenix.popplayer.ui.focus.dpadBlockableFocusGroup
import com.belbenix.popplayer.ui.focus.dpadHorizontalFocusGroup
import com.belbenix.popplayer.ui.focus.tvClickable
import com.belbenix.popplayer.ui.home.HomeViewModel
import com.belbenix.popplayer.ui.home.MainSection
import com.belbenix.popplayer.ui.home.MediaDetailState
import com.belbenix.popplayer.ui.player.VodPlayerScreen
import com.belbenix.popplayer.ui.theme.AppColors

/**
 * Every MainSection needs an entry here, because SectionBar reads labels with getValue, which
 * throws for a missing key.
 */
private val sectionLabels = mapOf(
    MainSection.HOME to "Início",
    MainSection.CHANNELS to "Canais",
    MainSection.MOVIES to "Filmes",
    MainSection.SERIES to "Séries",
    MainSection.FOOTBALL to "Futebol",
    MainSection.SETTINGS to "Ajustes",
)

/** The catalogue: a bar of sections over the selected one, with details and the player on top. */
@Composable
fun MainScreen(
    onLogout: () -> Unit,
    onSyncNow: () -> Unit,
    onSwitchProfile: () -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    // Runs once each time the screen enters composition, setting the shared wallpaper slot that
    // PanelConfigStore exposes.
    LaunchedEffect(Unit) { PanelConfigStore.activeWallpaperSlot = BrandWallpaperSlot.HOME }
    // A live match or a reminder asks for its channel in fullscreen; the ask is taken once.
    LaunchedEffect(viewModel.openLiveFullscreen) {
        // The effect also runs when the flag is false, at start and right after the request is
        // consumed, and then does nothing. Fullscreen only changes the layout while the Channels
        // section is selected.
        if (viewModel.openLiveFullscreen) {
            viewModel.updateLiveFullscreen(true)
            viewModel.consumeLiveFullscreenRequest()
        }
    }
    // Playback is read once per composition, so the effects, the Back handler and the drawing
    // below all see the same value.
    val playback = viewModel.playback
    // The player saves its position as it leaves, after closePlayback: the marks are read again then.
    LaunchedEffect(playback) { if (playback == null) viewModel.closePlayback() }
    val detailOpen = viewModel.detailState != MediaDetailState.Hidden
    // Overlay open means the player or the details are showing. It drives focus clearing, Back
    // handling and the focus blocking of the section area.
    val overlayOpen = playback != null || detailOpen
    val sectionFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Remembered so the effect can tell a real close apart from the first composition, where
    // overlayOpen is already false and the section should not be asked for focus.
    var overlayWasOpen by remember { mutableStateOf(false) }
    // What opens on top takes the remote's focus (RequestInitialFocus) and nothing beneath keeps it;
    // once all is closed, the focus goes back into the section.
    LaunchedEffect(overlayOpen) {
        // requestFocus is wrapped in runCatching because a FocusRequester throws when no node
        // currently holds it, for example if the section has not been laid out again yet.
        if (overlayOpen) focusManager.clearFocus(force = true) else if (overlayWasOpen) runCatching { sectionFocus.requestFocus() }
        overlayWasOpen = overlayOpen
    }
    // Back closes what is open, innermost first; with nothing open the activity handles it.
    BackHandler(enabled = overlayOpen || viewModel.isLiveFullscreen) {
        when {
            // The branches use this composition's values. With both the player and the details
            // open, one Back closes only the player, and the next Back closes the details.
            playback != null -> viewModel.closePlayback()
            detailOpen -> viewModel.closeDetails()
            else -> viewModel.updateLiveFullscreen(false)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Live fullscreen drops the bar only on the Channels section, where ChannelsSection then
        // draws just its player. If the flag is set while another section is selected, the normal
        // layout is shown.
        if (viewModel.isLiveFullscreen && viewModel.selectedSection == MainSection.CHANNELS) {
            ChannelsSection(viewModel)
        } else {
            Column(Modifier.fillMaxSize().dpadBlockableFocusGroup(overlayOpen)) {
                SectionBar(viewModel)
                // sectionFocus is attached to this Box, so focus can return into whichever section
                // is showing once overlays close.
                Box(Modifier.fillMaxSize().padding(horizontal = 24.dp).focusRequester(sectionFocus).focusGroup()) {
                    when (viewModel.selectedSection) {
                        MainSection.HOME -> HomeSection(viewModel)
                        MainSection.CHANNELS -> ChannelsSection(viewModel)
                        MainSection.MOVIES -> MoviesSection(viewModel)
                        MainSection.SERIES -> SeriesSection(viewModel)
                        MainSection.FOOTBALL -> FootballSection(viewModel)
                        // Settings gets the screen's callbacks rather than the view model.
                        MainSection.SETTINGS -> SettingsSection(onLogout, onSyncNow, onSwitchProfile)
                    }
                }
            }
        }
        // Drawing order sets the stacking order: details above the sections, the player above the
        // details, and the reminder card above everything.
        if (detailOpen) DetailsOverlay(viewModel, Modifier.dpadBlockableFocusGroup(playback != null))
        if (playback != null) VodPlayerScreen(playback, onClose = viewModel::closePlayback)
        // The alert comes from MatchReminderStore, not the view model. Watching dismisses the
        // alert first, then opens the channel if the alert names one, and the call's result is not
        // used.
        MatchReminderStore.activeAlert?.let { alert ->
            ReminderAlertCard(
                alert,
                onWatch = {
                    MatchReminderStore.dismissAlert()
                    alert.channelName?.let(viewModel::openBroadcastInFullscreen)
                },
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

@Composable
private fun SectionBar(viewModel: HomeViewModel) {
    // The whole bar is one horizontal D-pad focus group. Each label's click only calls
    // selectSection, and the selected label is filled with the UI brush.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp).dpadHorizontalFocusGroup(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BrandLogo(size = 40.dp)
        Text(PanelConfigStore.appName, style = TextStyle(brush = AppColors.textBrush()), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(16.dp))
        // Tabs follow the order of MainSection.entries, not the order of the label map.
        MainSection.entries.forEach { section ->
            val selected = section == viewModel.selectedSection
            Text(
                sectionLabels.getValue(section),
                color = if (selected) AppColors.onAccent else AppColors.textSecondary,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .tvClickable(
                        onClick = { viewModel.selectSection(section) },
                        shape = RoundedCornerShape(20.dp),
                        brush = if (selected) AppColors.uiBrush() else SolidColor(Color.Transparent),
                    )
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
private fun ReminderAlertCard(alert: MatchReminderAlert, onWatch: () -> Unit, modifier: Modifier) {
    // The alert takes the remote's focus, so its channel is one key away.
    val watchFocus = remember { FocusRequester() }
    // The alert itself is given as the key, so each new alert asks for focus again.
    RequestInitialFocus(watchFocus, alert)
    Column(
        modifier
            .padding(24.dp)
            .width(340.dp)
            .background(Color(0xEE141B27), RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        Text("O jogo vai começar!", color = AppColors.accentLight, fontWeight = FontWeight.Bold)
        Text("${alert.homeTeam} x ${alert.awayTeam}", color = AppColors.textPrimary, fontSize = 18.sp)
        Text("${alert.competition} • ${alert.kickoffLabel}", color = AppColors.textMuted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a channel name, only the "Fechar" button is shown.
            if (alert.channelName != null) {
                // The button's container is transparent so that the brush painted behind it shows
                // through.
                Button(
                    onClick = onWatch,
                    modifier = Modifier.focusRequester(watchFocus).background(AppColors.uiBrush(), ButtonDefaults.shape),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                ) {
                    Text("Assistir em ${alert.channelName}", color = AppColors.onAccent)
                }
            }
            // Closing goes straight to the store and does not touch the view model.
            TextButton(onClick = MatchReminderStore::dismissAlert) { Text("Fechar", color = AppColors.textMuted) }
        }
    }
}
