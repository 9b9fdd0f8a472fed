/*
 * Builds the home screen's rows and the settings list, and turns catalogue entries into
 * CatalogItem cards. HomeSection takes its hero slides either from the panel's manual ad banners
 * or from the view model's featured movies, which are filled in with TMDB data. Below the slides
 * it shows the featured movies, the first channels and the first series as card rows. Each card
 * click goes through openItem, which routes by the item's source type to a movie, a series or the
 * channels section. SettingsSection lists the enabled DNS servers, the sync, profile and logout
 * actions, and an optional WhatsApp support entry.
 */
package com.belbenix.popplayer.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.popplayer.BuildConfig
import com.belbenix.popplayer.data.HomeBannerMode
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.data.model.LiveStream
import com.belbenix.popplayer.data.model.SeriesStream
import com.belbenix.popplayer.data.model.VodStream
import com.belbenix.popplayer.data.repository.TmdbRepository
import com.belbenix.popplayer.ui.focus.tvClickable
import com.belbenix.popplayer.ui.home.HomeViewModel
import com.belbenix.popplayer.ui.home.MainSection
import com.belbenix.popplayer.ui.theme.AppColors

@Composable
internal fun HomeSection(viewModel: HomeViewModel) {
    val context = LocalContext.current
    val featured = viewModel.featuredMovies
    // In MANUAL mode each ad banner becomes a slide; any other mode builds the slides from the
    // featured movies.
    val slides = if (PanelConfigStore.homeBannerMode == HomeBannerMode.MANUAL) {
        PanelConfigStore.adBanners.map { banner ->
            val link = banner.link_url?.takeIf { it.isNotBlank() }
            HomeHeroSlide(
                imageUrl = banner.image,
                eyebrow = "Destaque",
                title = banner.title.orEmpty(),
                subtitle = banner.subtitle.orEmpty(),
                ctaLabel = if (link != null) "Saiba mais" else "",
                enabled = link != null,
                onClick = { link?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } },
            )
        }
    } else {
        // TMDB's backdrop and overview for each featured movie; the stream icon while none is known.
        val tmdb by produceState(emptyList(), featured) {
            // produceState starts from an empty list and reruns whenever featured changes. tmdb is
            // assigned once, after every lookup has finished, so the slides show stream icons
            // until then.
            val repository = TmdbRepository()
            // A failed lookup becomes null instead of stopping the rest, so the list keeps one
            // entry per featured movie and entry i still belongs to movie i.
            value = featured.map { runCatching { repository.findMovie(it.name.orEmpty(), it.year) }.getOrNull() }
        }
        featured.mapIndexed { index, movie ->
            val details = tmdb.getOrNull(index)
            HomeHeroSlide(
                imageUrl = details?.backdropUrl ?: movie.streamIcon,
                eyebrow = "Em destaque",
                title = movie.name.orEmpty(),
                subtitle = details?.overview.orEmpty(),
                ctaLabel = "Assistir",
                onClick = { viewModel.openMovie(movie) },
            )
        }
    }

    // One vertical list holds the hero carousel first, then the three card rows; a row with no
    // items draws nothing (see CatalogRow).
    LazyColumn(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                items(slides) { HeroSlideCard(it) }
            }
        }
        // Featured movies are not capped by ROW_SIZE, unlike channels and series.
        item { CatalogRow("Destaques", featured.map { viewModel.movieItem(it) }, viewModel) }
        item {
            // Channel cards carry no rating and no watched marks, only the name and icon, with the
            // stream kept as the source.
            CatalogRow("Canais", viewModel.liveStreams.take(ROW_SIZE).map { CatalogItem(it.name, it.streamIcon, null, it) }, viewModel)
        }
        item { CatalogRow("Séries", viewModel.seriesStreams.take(ROW_SIZE).map { viewModel.seriesItem(it) }, viewModel) }
    }
}

/**
 * Caps the channel and series rows: with 500 channels, only the first 20 in list order appear.
 */
private const val ROW_SIZE = 20

/**
 * Reads the movie's watched and in-progress flags from the view model by stream id, and keeps the
 * movie as the source that openItem routes on.
 */
internal fun HomeViewModel.movieItem(movie: VodStream) = CatalogItem(
    movie.name, movie.streamIcon, movie.rating, movie,
    watched = isMovieWatched(movie.streamId), inProgress = movieHasProgress(movie.streamId),
)

/**
 * Does the same for a series, keyed by its series id, with the cover as the image.
 */
internal fun HomeViewModel.seriesItem(series: SeriesStream) = CatalogItem(
    series.name, series.cover, series.rating, series,
    watched = isSeriesWatched(series.seriesId), inProgress = seriesHasProgress(series.seriesId),
)

/** Opens what the card shows: a movie's or series' details, or a channel in the live section. */
internal fun HomeViewModel.openItem(item: CatalogItem) {
    // This when has no else branch, so a source of any other type makes the click do nothing.
    when (val source = item.source) {
        is VodStream -> openMovie(source)
        is SeriesStream -> openSeries(source)
        is LiveStream -> {
            // Switches the home view to the channels section and selects this channel there.
            selectSection(MainSection.CHANNELS)
            selectChannel(source)
        }
    }
}

@Composable
private fun HeroSlideCard(slide: HomeHeroSlide) {
    // The clip comes before tvClickable, so the fill, the focus border and the image all keep the
    // rounded corners of the fixed 560 by 240 dp card.
    Box(
        Modifier
            .width(560.dp)
            .height(240.dp)
            .clip(RoundedCornerShape(14.dp))
            .tvClickable(onClick = slide.onClick, color = Color(0xFF141B27), enabled = slide.enabled),
    ) {
        // The image fills the card and is cropped to it, behind the caption band.
        AsyncImage(slide.imageUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The caption sits at the bottom over a darkened band, so the text stays readable on any
        // image.
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0x99000000)).padding(16.dp),
        ) {
            Text(slide.eyebrow, color = AppColors.accentLight, fontSize = 12.sp)
            Text(slide.title, color = AppColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Blank subtitle and call-to-action lines are left out: a banner without a link shows
            // no label, and a slide without a TMDB overview shows no subtitle.
            if (slide.subtitle.isNotBlank()) {
                Text(slide.subtitle, color = AppColors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (slide.ctaLabel.isNotBlank()) Text(slide.ctaLabel, color = AppColors.textPrimary, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun CatalogRow(title: String, items: List<CatalogItem>, viewModel: HomeViewModel) {
    // An empty list draws nothing, not even the title, so a row with no content disappears from
    // home.
    if (items.isEmpty()) return
    Column {
        Text(title, color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card is 140 dp wide, and its click goes to openItem, which picks the target by
            // source type.
            items(items) { item -> CatalogCard(item, Modifier.width(140.dp)) { viewModel.openItem(item) } }
        }
    }
}

/** A poster with its title, rating, and the watched or in-progress mark. */
@Composable
internal fun CatalogCard(item: CatalogItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // tvClickable wraps the whole column, so the poster, title and rating share one focus border
    // and one click target.
    Column(modifier.tvClickable(onClick = onClick).padding(4.dp)) {
        Box {
            AsyncImage(
                item.image, item.title,
                Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1A1A22)),
                contentScale = ContentScale.Crop,
            )
            // Watched takes precedence when both flags are set; with neither set, no badge is
            // drawn.
            val mark = when {
                item.watched -> "Assistido"
                item.inProgress -> "Em andamento"
                else -> null
            }
            if (mark != null) {
                Text(
                    mark, color = AppColors.onAccent, fontSize = 11.sp,
                    modifier = Modifier.padding(6.dp).background(AppColors.uiBrush(), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        Text(item.title.orEmpty(), color = AppColors.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The rating line shows only for a non-blank rating, so channel cards, whose rating is
        // null, show just the title.
        item.rating?.takeIf { it.isNotBlank() }?.let { Text("★ $it", color = AppColors.textMuted, fontSize = 11.sp) }
    }
}

@Composable
internal fun SettingsSection(onLogout: () -> Unit, onSyncNow: () -> Unit, onSwitchProfile: () -> Unit) {
    val context = LocalContext.current
    // activeDns is no Compose state, so the pick is mirrored here to redraw the marks.
    var activeDns by remember { mutableStateOf(PanelConfigStore.activeDns) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.width(520.dp)) {
        item { Text("Servidor (DNS)", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        // Picking a server reads activeDns back from the store instead of using url, so the marks
        // follow whatever the store holds after setActiveDns.
        items(PanelConfigStore.enabledDnsUrls()) { url ->
            SettingsButton(if (url == activeDns) "● $url (ativo)" else "○ $url") {
                PanelConfigStore.setActiveDns(url)
                activeDns = PanelConfigStore.activeDns
            }
        }
        item { SettingsButton("Sincronizar agora", onSyncNow) }
        item { SettingsButton("Trocar perfil", onSwitchProfile) }
        item { SettingsButton("Sair", onLogout) }
        // This entry exists only when the panel config gives a WhatsApp number, which is opened
        // through WhatsApp's web chat URL with ACTION_VIEW.
        PanelConfigStore.whatsappNumber?.let { number ->
            item {
                SettingsButton("Suporte via WhatsApp") {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number")))
                }
            }
        }
        item {
            // The footer pairs the panel's app name with the build's version name from
            // BuildConfig.
            Text("${PanelConfigStore.appName} • versão ${BuildConfig.VERSION_NAME}", color = AppColors.textMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun SettingsButton(label: String, onClick: () -> Unit) {
    // The padding comes after tvClickable, so the fill and the focus border span the whole row and
    // the full row is the click target.
    Row(Modifier.fillMaxWidth().tvClickable(onClick = onClick, color = Color(0xFF141B27)).padding(14.dp)) {
        Text(label, color = AppColors.textPrimary)
    }
}
