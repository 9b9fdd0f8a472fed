/*
 * Builds the live-channel and football screens of the main catalogue, both driven by HomeViewModel
 * state. ChannelsSection shows a category column, a searchable channel list and, once a channel is
 * picked, a player with its current and next guide entries. When the view model's live-fullscreen
 * flag is on, it shows only that player. FootballSection starts match updates, lists today's
 * matches and passes each card click to MatchReminderStore.handleClick along with an action that
 * looks up the match's channel and opens it fullscreen. EpgEntry and MatchCard draw the single
 * items for these two screens.
 */
package com.belbenix.popplayer.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.popplayer.data.MatchReminderStore
import com.belbenix.popplayer.data.StreamUrlBuilder
import com.belbenix.popplayer.data.model.EpgListing
import com.belbenix.popplayer.data.model.FootballMatch
import com.belbenix.popplayer.ui.focus.tvClickable
import com.belbenix.popplayer.ui.home.HomeViewModel
import com.belbenix.popplayer.ui.player.MiniPlayer
import com.belbenix.popplayer.ui.theme.AppColors

@Composable
internal fun ChannelsSection(viewModel: HomeViewModel) {
    val channel = viewModel.selectedChannel
    // The candidate list is rebuilt only when the selected channel changes, so recompositions
    // caused by search text or guide data keep handing MiniPlayer the same list. With no channel
    // selected, the list is empty.
    val urls = remember(channel) { channel?.let(StreamUrlBuilder::liveCandidates).orEmpty() }
    // In fullscreen, only the player is drawn, without controls, and the function returns early,
    // so the category and channel lists are not composed at all. A null channel falls through to
    // the normal layout even when the flag is set.
    if (viewModel.isLiveFullscreen && channel != null) {
        MiniPlayer(urls, Modifier.fillMaxSize().background(Color.Black), showControls = false)
        return
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Counts, selection and the select callback all come from the view model, through the same
        // CategoryColumn that the movie and series screens use.
        CategoryColumn(viewModel.channelCategories, viewModel.selectedCategoryId, viewModel::countChannels, viewModel::selectCategory)
        Column(Modifier.width(300.dp)) {
            SearchField(viewModel.channelSearch, "Buscar canal") { viewModel.channelSearch = it }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A row is highlighted by comparing it for equality with the selected channel. A
                // click only calls selectChannel, which in turn drives the player and guide pane
                // below.
                items(viewModel.channelsInSelectedCategory) { live ->
                    Row(
                        Modifier.fillMaxWidth()
                            .tvClickable(
                                onClick = { viewModel.selectChannel(live) },
                                brush = if (live == channel) AppColors.uiBrush() else SolidColor(Color(0xFF141B27)),
                            )
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A missing icon URL is passed straight to AsyncImage, and a null name
                        // shows as empty text cut to one line.
                        AsyncImage(live.streamIcon, null, Modifier.size(36.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(live.name.orEmpty(), color = AppColors.textPrimary, maxLines = 1)
                    }
                }
            }
        }
        // The player pane appears only once a channel is selected. It takes the width left after
        // the fixed 240dp category column and 300dp channel column.
        if (channel != null) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This player and the fullscreen one share the same remembered urls, so switching
                // between them does not rebuild the candidate list.
                MiniPlayer(urls, Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(channel.name.orEmpty(), color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // "Tela cheia" only sets the fullscreen flag. MainScreen then shows this
                    // section alone, and Back clears the flag again.
                    Text(
                        "Tela cheia", color = AppColors.onAccent,
                        modifier = Modifier.tvClickable(onClick = { viewModel.updateLiveFullscreen(true) }, brush = AppColors.uiBrush())
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                    )
                }
                val epg = viewModel.channelEpg
                EpgEntry("Agora", epg?.now, withProgress = true)
                EpgEntry("A seguir", epg?.next, withProgress = false)
                // The "no guide" note appears only when a guide has loaded but holds neither
                // entry. While epg is null, nothing at all is shown here.
                if (epg != null && epg.now == null && epg.next == null) {
                    Text("Sem guia de programação", color = AppColors.textMuted)
                }
            }
        }
    }
}

@Composable
private fun EpgEntry(label: String, listing: EpgListing?, withProgress: Boolean) {
    // A null listing draws nothing, so callers can pass absent guide entries directly.
    listing ?: return
    Column(Modifier.fillMaxWidth().background(Color(0xCC141B27), RoundedCornerShape(8.dp)).padding(10.dp)) {
        Text("$label • ${listing.timeRangeLabel}", color = AppColors.accentLight, fontSize = 12.sp)
        Text(listing.decodedTitle, color = AppColors.textPrimary, fontWeight = FontWeight.SemiBold)
        // Only the current programme gets a bar. Its progress is given as a lambda, so
        // progressFraction is read when the indicator draws rather than when this composes.
        if (withProgress) {
            LinearProgressIndicator(
                progress = { listing.progressFraction() },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                color = AppColors.accentFill,
            )
        }
        // A blank description is skipped instead of leaving an empty line, and a long one is cut
        // to three lines.
        listing.decodedDescription.takeIf { it.isNotBlank() }?.let {
            Text(it, color = AppColors.textSecondary, fontSize = 12.sp, maxLines = 3)
        }
    }
}

@Composable
internal fun FootballSection(viewModel: HomeViewModel) {
    // Keyed on Unit, so startMatchUpdates is called once each time this section enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.startMatchUpdates() }
    // The error text lives only in this composition, so it is gone after leaving the section and
    // coming back.
    var message by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Jogos de hoje", color = AppColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        message?.let { Text(it, color = Color(0xFFFF8A8A)) }
        if (viewModel.matches.isEmpty()) Text("Nenhum jogo hoje.", color = AppColors.textMuted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(viewModel.matches) { match ->
                MatchCard(match, MatchReminderStore.isScheduled(match)) {
                    // The previous error is cleared before each click is handled, so any message
                    // shown belongs to the latest click.
                    message = null
                    MatchReminderStore.handleClick(match) {
                        // The first channel with a non-blank name is used; for example, channels
                        // named null and "X" pick "X". The message is set when no such name exists
                        // or when openBroadcastInFullscreen returns false.
                        val channelName = match.canais.orEmpty().firstOrNull { !it.nome.isNullOrBlank() }?.nome
                        if (channelName == null || !viewModel.openBroadcastInFullscreen(channelName)) {
                            message = "Canal do jogo não encontrado na sua lista."
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MatchCard(match: FootballMatch, scheduled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().tvClickable(onClick = onClick, color = Color(0xFF141B27)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(match.competicao.orEmpty(), color = AppColors.textMuted, fontSize = 12.sp)
            // When both scores are blank, only "x" is shown. Otherwise each side falls back to
            // empty; for example, home "2" with a null away score gives "2 x ".
            val score = if (match.homeScore.isNullOrBlank() && match.awayScore.isNullOrBlank()) "x"
            else "${match.homeScore.orEmpty()} x ${match.awayScore.orEmpty()}"
            Text("${match.homeTeam.orEmpty()} $score ${match.awayTeam.orEmpty()}", color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
            // A null time or status is dropped before joining, so a match with only a time shows
            // no separator.
            Text(
                listOfNotNull(match.horario, match.status).joinToString(" • "),
                color = AppColors.textSecondary, fontSize = 12.sp,
            )
            if (scheduled) Text("Lembrete agendado", color = AppColors.accentLight, fontSize = 12.sp)
        }
        // One logo and name is drawn per channel, in list order, and a null list draws none.
        match.canais.orEmpty().forEach { channel ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(channel.imageUrl, channel.nome, Modifier.size(32.dp))
                Text(channel.nome.orEmpty(), color = AppColors.textMuted, fontSize = 11.sp)
            }
        }
    }
}
