/*
 * Builds the movie and series screens and the details overlay that opens over them. MoviesSection
 * and SeriesSection feed the shared CatalogSection with their own categories, selection, counts,
 * search text and item mapping, so both use one layout: a category column, a search field and an
 * adaptive poster grid. Clicking a card calls openItem, and the view model's detailState then
 * decides what DetailsOverlay shows: a spinner, an error with a way back, a movie's play action,
 * or a series' seasons and episodes. CategoryColumn and SearchField are also used by the live
 * channel screen.
 */
package com.belbenix.popplayer.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.popplayer.data.model.Category
import com.belbenix.popplayer.data.model.MediaDetails
import com.belbenix.popplayer.ui.focus.RequestInitialFocus
import com.belbenix.popplayer.ui.focus.dpadClickable
import com.belbenix.popplayer.ui.focus.tvClickable
import com.belbenix.popplayer.ui.home.HomeViewModel
import com.belbenix.popplayer.ui.home.HomeViewModel.Companion.ALL_CATEGORIES
import com.belbenix.popplayer.ui.home.MediaDetailState
import com.belbenix.popplayer.ui.theme.AppColors
import com.belbenix.popplayer.ui.theme.appOutlinedFieldColors

@Composable
internal fun MoviesSection(viewModel: HomeViewModel) {
    CatalogSection(
        categories = viewModel.movieCategories,
        selectedId = viewModel.selectedVodCategoryId,
        count = viewModel::countMovies,
        onSelect = viewModel::selectVodCategory,
        search = viewModel.movieSearch,
        onSearch = { viewModel.movieSearch = it },
        items = viewModel.moviesInSelectedCategory.map { viewModel.movieItem(it) },
        viewModel = viewModel,
    )
}

@Composable
internal fun SeriesSection(viewModel: HomeViewModel) {
    CatalogSection(
        categories = viewModel.seriesCategoryList,
        selectedId = viewModel.selectedSeriesCategoryId,
        count = viewModel::countSeries,
        onSelect = viewModel::selectSeriesCategory,
        search = viewModel.seriesSearch,
        onSearch = { viewModel.seriesSearch = it },
        items = viewModel.seriesInSelectedCategory.map { viewModel.seriesItem(it) },
        viewModel = viewModel,
    )
}

@Composable
private fun CatalogSection(
    categories: List<Category>,
    selectedId: String,
    count: (String) -> Int,
    onSelect: (String) -> Unit,
    search: String,
    onSearch: (String) -> Unit,
    items: List<CatalogItem>,
    viewModel: HomeViewModel,
) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        CategoryColumn(categories, selectedId, count, onSelect)
        Column(Modifier.weight(1f)) {
            SearchField(search, "Buscar", onSearch)
            // The grid fits as many columns as it can at a minimum of 140dp each plus the 12dp
            // gaps, so a wider screen gets more columns.
            LazyVerticalGrid(GridCells.Adaptive(140.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Every card's click goes to openItem with its CatalogItem, and what opens then
                // depends on the detailState the view model sets.
                items(items) { item -> CatalogCard(item) { viewModel.openItem(item) } }
            }
        }
    }
}

/** "Todos" first, then each category with the number of its items. */
@Composable
internal fun CategoryColumn(categories: List<Category>, selectedId: String, count: (String) -> Int, onSelect: (String) -> Unit) {
    val all = listOf(Category(ALL_CATEGORIES, "Todos")) + categories
    LazyColumn(Modifier.width(240.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items(all) { category ->
            val id = category.categoryId.orEmpty()
            Text(
                "${category.categoryName.orEmpty()} (${count(id)})",
                color = AppColors.textPrimary,
                fontWeight = if (id == selectedId) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.fillMaxWidth()
                    .tvClickable(onClick = { onSelect(id) }, brush = if (id == selectedId) AppColors.uiBrush() else SolidColor(Color(0xFF141B27)))
                    .padding(10.dp),
            )
        }
    }
}

@Composable
internal fun SearchField(value: String, label: String, onChange: (String) -> Unit) {
    // The text is held by the caller. The field shows value and reports each edit to onChange, so
    // a caller that does not store the edit leaves the text unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        colors = appOutlinedFieldColors(),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    )
}

/** The details of the open movie or series, over the section. */
@Composable
internal fun DetailsOverlay(viewModel: HomeViewModel, modifier: Modifier) {
    val firstAction = remember { FocusRequester() }
    val state = viewModel.detailState
    // The remote's focus goes to the first action once the details load, and back to it when the player closes.
    RequestInitialFocus(firstAction, state::class to (viewModel.playback == null))
    Box(modifier.fillMaxSize().background(Color(0xF203070D)).padding(32.dp)) {
        when (state) {
            MediaDetailState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.accentFill)
            is MediaDetailState.Error -> Column {
                Text(state.message, color = Color(0xFFFF8A8A))
                // In the error case, "Voltar" holds firstAction, so the remote lands on it.
                ActionButton("Voltar", viewModel::closeDetails, firstAction)
            }
            is MediaDetailState.Movie -> DetailsBody(state.details, viewModel) {
                // The button shows the text from movieResumeLabel when it returns one, and
                // "Assistir" otherwise.
                ActionButton(viewModel.movieResumeLabel(state.stream.streamId) ?: "Assistir", { viewModel.playMovie(state) }, firstAction)
            }
            is MediaDetailState.Series -> DetailsBody(state.details, viewModel) {
                // Season keys are strings sorted by their numeric value, with non-numbers last;
                // for example, "10", "2", "Extras" becomes "2", "10", "Extras".
                val seasons = state.episodes.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasons) { season ->
                        Text(
                            "Temporada $season",
                            color = if (season == state.selectedSeason) AppColors.onAccent else AppColors.textSecondary,
                            modifier = Modifier
                                .tvClickable(
                                    onClick = { viewModel.selectSeason(season) },
                                    brush = if (season == state.selectedSeason) AppColors.uiBrush() else SolidColor(Color(0xFF141B27)),
                                    focusRequester = if (season == seasons.first()) firstAction else null,
                                )
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
                // Only the selected season's episodes are listed, and a season key missing from
                // the map gives an empty list.
                state.episodes[state.selectedSeason].orEmpty().forEach { episode ->
                    val watched = viewModel.isEpisodeWatched(episode.id)
                    // For example, episode number 3 with the title "Pilot" that has been watched
                    // shows "E3 • Pilot  ✓ Assistido". A missing number or title is dropped.
                    Text(
                        listOfNotNull(episode.episode_num?.let { "E$it" }, episode.title).joinToString(" • ") +
                            if (watched) "  ✓ Assistido" else "",
                        color = AppColors.textPrimary,
                        modifier = Modifier.fillMaxWidth()
                            .dpadClickable(onClick = { viewModel.playEpisode(state.stream, episode) })
                            .padding(8.dp),
                    )
                }
            }
            // Hidden draws only the dark backdrop, although MainScreen composes this overlay only
            // when the state is not Hidden.
            MediaDetailState.Hidden -> Unit
        }
    }
}

@Composable
private fun DetailsBody(details: MediaDetails, viewModel: HomeViewModel, actions: @Composable () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // The backdrop is preferred, with the poster as a fallback, and the image is cropped into
        // a 320 by 180 frame.
        AsyncImage(
            details.backdropUrl ?: details.posterUrl, details.title,
            Modifier.width(320.dp).height(180.dp), contentScale = ContentScale.Crop,
        )
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item { Text(details.title, style = TextStyle(brush = AppColors.textBrush()), fontSize = 26.sp, fontWeight = FontWeight.Bold) }
            item {
                // A null year, rating, genre or duration is dropped before joining, and the rating
                // gets a star in front.
                Text(
                    listOfNotNull(details.year, details.rating?.let { "★ $it" }, details.genre, details.duration).joinToString(" • "),
                    color = AppColors.textSecondary,
                )
            }
            // Optional fields add a row only when they are non-null. An empty string still adds an
            // empty row.
            details.director?.let { item { Text("Direção: $it", color = AppColors.textMuted) } }
            details.cast?.let { item { Text("Elenco: $it", color = AppColors.textMuted) } }
            details.overview?.let { item { Text(it, color = AppColors.textPrimary) } }
            // This "Voltar" gets no focus requester, so initial focus goes to the first action
            // that the caller supplies.
            item { ActionButton("Voltar", viewModel::closeDetails) }
            item { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { actions() } }
        }
    }
}

@Composable
private fun ActionButton(label: String, onClick: () -> Unit, focusRequester: FocusRequester? = null) {
    // A requester, when given, is passed to tvClickable so that the caller can move the remote's
    // focus to this button.
    Text(
        label, color = AppColors.onAccent, fontWeight = FontWeight.Bold,
        modifier = Modifier.tvClickable(onClick = onClick, focusRequester = focusRequester, brush = AppColors.uiBrush())
            .padding(horizontal = 18.dp, vertical = 8.dp),
    )
}
