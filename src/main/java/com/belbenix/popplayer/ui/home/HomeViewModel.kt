/*
 * Holds the Compose state for the home screen. Live, movie and series catalogs are seeded from the
 * ContentStore snapshot, and filtered lists, category lists and counts are recomputed from them on
 * each read. Selecting a channel starts an EPG polling job. Opening a title starts a detail job
 * that merges provider info with TMDB data into detailState. Only one EPG job and one detail job
 * run at a time, and starting either cancels the one before it. Playback requests go to playback,
 * and watch-status queries read watchRevision so they refresh after playback closes. A separate
 * loop refreshes matches and writes them back to ContentStore and ContentCache.
 */
package com.belbenix.popplayer.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.popplayer.data.ContentCache
import com.belbenix.popplayer.data.ContentStore
import com.belbenix.popplayer.data.LiveChannelMatcher
import com.belbenix.popplayer.data.SessionManager
import com.belbenix.popplayer.data.StreamUrlBuilder
import com.belbenix.popplayer.data.WatchProgressStore
import com.belbenix.popplayer.data.model.Category
import com.belbenix.popplayer.data.model.ChannelEpg
import com.belbenix.popplayer.data.model.Episode
import com.belbenix.popplayer.data.model.LiveStream
import com.belbenix.popplayer.data.model.MediaDetails
import com.belbenix.popplayer.data.model.SeriesStream
import com.belbenix.popplayer.data.model.VodStream
import com.belbenix.popplayer.data.repository.SportsRepository
import com.belbenix.popplayer.data.repository.TmdbRepository
import com.belbenix.popplayer.data.repository.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(
    private val sportsRepository: SportsRepository = SportsRepository(),
    private val xtreamRepository: XtreamRepository = XtreamRepository(),
    private val tmdbRepository: TmdbRepository = TmdbRepository()
) : ViewModel() {
    /**
     * These lists are read from the ContentStore snapshot once, when the view model is created.
     * Their setters are private, and inside this class only matches is reassigned later, by
     * refreshMatches.
     */
    var liveStreams by mutableStateOf(ContentStore.snapshot.liveStreams)
        private set

    var liveCategories by mutableStateOf(ContentStore.snapshot.liveCategories)
        private set

    var vodStreams by mutableStateOf(ContentStore.snapshot.vodStreams)
        private set

    var vodCategories by mutableStateOf(ContentStore.snapshot.vodCategories)
        private set

    var seriesStreams by mutableStateOf(ContentStore.snapshot.seriesStreams)
        private set

    var seriesCategories by mutableStateOf(ContentStore.snapshot.seriesCategories)
        private set

    var matches by mutableStateOf(ContentStore.snapshot.matches)
        private set

    var selectedSection by mutableStateOf(MainSection.HOME)
        private set

    var searchQuery by mutableStateOf("")

    var detailState by mutableStateOf<MediaDetailState>(MediaDetailState.Hidden)
        private set

    var playback by mutableStateOf<VodPlayback?>(null)
        private set

    var watchRevision by mutableStateOf(0)
        private set

    /**
     * ALL_CATEGORIES turns the category filter off. Any other value must equal a stream's
     * categoryId exactly for that stream to pass.
     */
    var selectedCategoryId by mutableStateOf(ALL_CATEGORIES)
        private set

    var selectedChannel by mutableStateOf<LiveStream?>(null)
        private set

    /**
     * A one-shot request flag. openBroadcastInFullscreen sets it and consumeLiveFullscreenRequest
     * clears it. The current fullscreen state is kept separately in isLiveFullscreen, which
     * changes only through updateLiveFullscreen.
     */
    var openLiveFullscreen by mutableStateOf(false)
        private set

    var isLiveFullscreen by mutableStateOf(false)
        private set

    var channelEpg by mutableStateOf<ChannelEpg?>(null)
        private set

    var channelSearch by mutableStateOf("")

    var selectedVodCategoryId by mutableStateOf(ALL_CATEGORIES)
        private set

    var movieSearch by mutableStateOf("")

    var selectedSeriesCategoryId by mutableStateOf(ALL_CATEGORIES)
        private set

    var seriesSearch by mutableStateOf("")

    /**
     * These getters recompute on every read and cache nothing. Reading them during composition
     * subscribes to the underlying list states.
     */
    val channelCategories: List<Category>
        get() = mergeCategories(liveCategories, liveStreams.map { it.categoryId })

    val movieCategories: List<Category>
        get() = mergeCategories(vodCategories, vodStreams.map { it.categoryId })

    val seriesCategoryList: List<Category>
        get() = mergeCategories(seriesCategories, seriesStreams.map { it.categoryId })

    /**
     * An empty search matches every name, because contains("") is true. A null name is treated as
     * empty, so it passes only when the search is empty.
     */
    val channelsInSelectedCategory: List<LiveStream>
        get() = liveStreams
            .filter { selectedCategoryId == ALL_CATEGORIES || it.categoryId == selectedCategoryId }
            .filter { it.name.orEmpty().contains(channelSearch, ignoreCase = true) }

    val moviesInSelectedCategory: List<VodStream>
        get() = vodStreams
            .filter { selectedVodCategoryId == ALL_CATEGORIES || it.categoryId == selectedVodCategoryId }
            .filter { it.name.orEmpty().contains(movieSearch, ignoreCase = true) }

    val seriesInSelectedCategory: List<SeriesStream>
        get() = seriesStreams
            .filter { selectedSeriesCategoryId == ALL_CATEGORIES || it.categoryId == selectedSeriesCategoryId }
            .filter { it.name.orEmpty().contains(seriesSearch, ignoreCase = true) }

    val featuredMovies: List<VodStream>
        get() {
            // The category names are lowercased before matching against the lowercase keywords.
            // For example, a category named "Estreias" becomes "estreias", which contains
            // "estreia", so its id is selected.
            val launchCategoryIds = vodCategories
                .filter { category ->
                    val normalizedName = category.categoryName.orEmpty().lowercase()
                    LAUNCH_KEYWORDS.any { normalizedName.contains(it) }
                }
                .mapNotNull { it.categoryId }
                .toSet()

            val launches = vodStreams
                .filter { it.categoryId in launchCategoryIds }

            // If no stream falls in a launch category, all movies are used instead. A missing or
            // non-numeric added value sorts as 0, so those entries come last before the first
            // FEATURED_COUNT are taken.
            return launches
                .ifEmpty { vodStreams }
                .sortedByDescending { stream -> stream.added?.toLongOrNull() ?: 0L }
                .take(FEATURED_COUNT)
        }

    /**
     * matchUpdatesStarted keeps startMatchUpdates to one loop per instance. epgJob and detailJob
     * hold the running job, so a new request can cancel the previous one.
     */
    private var matchUpdatesStarted = false
    private var epgJob: Job? = null
    private var detailJob: Job? = null

    /**
     * Changing category clears the channel search, so the new category is not filtered by leftover
     * text.
     */
    fun selectCategory(categoryId: String) {
        selectedCategoryId = categoryId
        channelSearch = ""
    }

    fun selectVodCategory(categoryId: String) {
        selectedVodCategoryId = categoryId
        movieSearch = ""
    }

    fun selectSeriesCategory(categoryId: String) {
        selectedSeriesCategoryId = categoryId
        seriesSearch = ""
    }

    fun selectChannel(channel: LiveStream) {
        selectedChannel = channel
        loadEpg(channel.streamId)
    }

    fun consumeLiveFullscreenRequest() {
        openLiveFullscreen = false
    }

    fun updateLiveFullscreen(open: Boolean) {
        isLiveFullscreen = open
    }

    /**
     * Returns false and changes nothing when no channel matches. On a match it selects the
     * channel's category, or ALL_CATEGORIES when its id is blank. It also clears the search,
     * starts the EPG for the channel and raises the fullscreen request. It sets selectedSection
     * directly rather than through selectSection, so searchQuery is left as it was.
     */
    fun openBroadcastInFullscreen(broadcastName: String): Boolean {
        val channel = LiveChannelMatcher.findBest(liveStreams, broadcastName) ?: return false
        val category = channel.categoryId?.takeIf { it.isNotBlank() } ?: ALL_CATEGORIES
        selectedCategoryId = category
        channelSearch = ""
        selectChannel(channel)
        selectedSection = MainSection.CHANNELS
        openLiveFullscreen = true
        return true
    }

    /**
     * Clears the channel before cancelling the job, so the poll loop's selectedChannel check would
     * also fail if the job were still running.
     */
    fun stopLivePlayback() {
        selectedChannel = null
        channelEpg = null
        epgJob?.cancel()
        epgJob = null
    }

    private fun loadEpg(streamId: Int?) {
        epgJob?.cancel()
        if (streamId == null) {
            channelEpg = null
            return
        }

        // The previous guide is kept only when it belongs to the same stream, which avoids a blank
        // guide while reloading the current channel. A guide for another stream is cleared at
        // once.
        if (channelEpg?.streamId != streamId) channelEpg = null
        epgJob = viewModelScope.launch {
            // Polls every EPG_REFRESH_INTERVAL_MS and stops on its own once another channel, or
            // none, is selected, even before the job is cancelled.
            while (isActive && selectedChannel?.streamId == streamId) {
                // On failure this stores an empty guide tagged with streamId instead of null, so
                // the check above keeps it if the same channel is selected again; a cancellation
                // ends the loop without storing anything.
                channelEpg = runCatching {
                    xtreamRepository.getChannelEpg(SessionManager.username, SessionManager.password, streamId)
                }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: ChannelEpg(streamId = streamId)
                delay(EPG_REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * With ALL_CATEGORIES the count includes streams that have a null or blank category, which no
     * single category would count.
     */
    fun countChannels(categoryId: String): Int =
        if (categoryId == ALL_CATEGORIES) liveStreams.size
        else liveStreams.count { it.categoryId == categoryId }

    fun countMovies(categoryId: String): Int =
        if (categoryId == ALL_CATEGORIES) vodStreams.size
        else vodStreams.count { it.categoryId == categoryId }

    fun countSeries(categoryId: String): Int =
        if (categoryId == ALL_CATEGORIES) seriesStreams.size
        else seriesStreams.count { it.categoryId == categoryId }

    /**
     * Entries without a usable categoryId are dropped, and ids used by streams but not listed are
     * added with a generated name. Example: known ids "1" and " ", used ids "1", "7", null and "7"
     * give category "1" plus a single new category "7" named "Categoria 7".
     */
    private fun mergeCategories(
        knownCategories: List<Category>,
        usedCategoryIds: List<String?>
    ): List<Category> {
        val knownValid = knownCategories.filter { !it.categoryId.isNullOrBlank() }
        val knownIds = knownValid.mapNotNull { it.categoryId }.toSet()
        val orphanCategories = usedCategoryIds
            .filterNotNull()
            .filter { it.isNotBlank() && it !in knownIds }
            .distinct()
            .map { id -> Category(categoryId = id, categoryName = "Categoria $id") }
        return knownValid + orphanCategories
    }

    fun startMatchUpdates() {
        // The flag is never reset, so the loop runs until viewModelScope is cancelled. It fetches
        // once immediately and then every MATCH_REFRESH_INTERVAL_MS.
        if (matchUpdatesStarted) return
        matchUpdatesStarted = true

        viewModelScope.launch {
            while (isActive) {
                refreshMatches()
                delay(MATCH_REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * Leaving the channels section stops live playback and EPG polling. Staying on or returning to
     * it keeps the current channel.
     */
    fun selectSection(section: MainSection) {
        if (section != MainSection.CHANNELS) stopLivePlayback()
        selectedSection = section
        searchQuery = ""
    }

    fun openMovie(stream: VodStream) {
        val streamId = stream.streamId ?: return
        // Loading is shown before the old job is cancelled. A cancelled load can no longer
        // overwrite the state, because it checks ensureActive before writing.
        detailState = MediaDetailState.Loading

        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            try {
                val info = runCatching {
                    xtreamRepository.getVodInfo(
                        SessionManager.username,
                        SessionManager.password,
                        streamId
                    )
                }.getOrNull()

                val tmdb = runCatching {
                    tmdbRepository.findMovie(stream.name.orEmpty(), stream.year)
                }.getOrNull()

                // The runCatching calls above also catch a cancellation, so a load cancelled by
                // closeDetails or by another title ends here instead of showing its result.
                ensureActive()
                // Each field takes the first value available from the provider's VOD info, then
                // the list entry, then TMDB. The year uses the first four characters of
                // releaseDate. genre, cast, director and duration come only from the provider.
                detailState = MediaDetailState.Movie(
                    stream = stream,
                    details = MediaDetails(
                        title = info?.info?.name?.notBlank() ?: tmdb?.title ?: stream.name ?: "Filme",
                        overview = info?.info?.plot?.notBlank() ?: info?.info?.description?.notBlank() ?: tmdb?.overview,
                        posterUrl = info?.info?.movieImage?.notBlank() ?: stream.streamIcon?.notBlank() ?: tmdb?.posterUrl,
                        backdropUrl = info?.info?.backdropPath?.firstOrNull()?.notBlank() ?: tmdb?.backdropUrl,
                        year = info?.info?.releaseDate?.take(4)?.notBlank() ?: stream.year?.notBlank() ?: tmdb?.year,
                        rating = info?.info?.rating?.notBlank() ?: stream.rating?.notBlank() ?: tmdb?.rating,
                        genre = info?.info?.genre,
                        cast = info?.info?.cast,
                        director = info?.info?.director,
                        duration = info?.info?.duration
                    ),
                    containerExtension = info?.movieData?.containerExtension ?: stream.containerExtension
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope or detailJob ends the coroutine instead
                // of showing an error state.
                throw e
            } catch (e: Exception) {
                detailState = MediaDetailState.Error(
                    e.message ?: "Não foi possível carregar os detalhes."
                )
            }
        }
    }

    fun openSeries(stream: SeriesStream) {
        val seriesId = stream.seriesId ?: return
        detailState = MediaDetailState.Loading

        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            try {
                // Unlike the movie path, a failure here is not caught by runCatching, so it shows
                // the Error state. The TMDB lookup below is optional and falls back to null.
                val info = xtreamRepository.getSeriesInfo(
                    SessionManager.username,
                    SessionManager.password,
                    seriesId
                )

                // Season keys sort numerically, and non-numeric keys go last. Keys "10", "2" and
                // "extra" give "2", and an empty episode map gives "1".
                val firstSeason = info.episodes.orEmpty().keys
                    .sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
                    .firstOrNull() ?: "1"

                val tmdb = runCatching { tmdbRepository.findSeries(stream.name.orEmpty()) }.getOrNull()

                ensureActive()
                detailState = MediaDetailState.Series(
                    stream = stream,
                    details = MediaDetails(
                        title = info.info?.name?.notBlank() ?: tmdb?.title ?: stream.name ?: "Série",
                        overview = info.info?.plot?.notBlank() ?: tmdb?.overview,
                        posterUrl = info.info?.cover?.notBlank() ?: stream.cover?.notBlank() ?: tmdb?.posterUrl,
                        backdropUrl = info.info?.backdropPath?.firstOrNull()?.notBlank() ?: tmdb?.backdropUrl,
                        year = info.info?.releaseDate?.take(4)?.notBlank() ?: tmdb?.year,
                        rating = info.info?.rating?.notBlank() ?: stream.rating?.notBlank() ?: tmdb?.rating,
                        genre = info.info?.genre,
                        cast = info.info?.cast,
                        director = info.info?.director
                    ),
                    seasons = info.seasons.orEmpty(),
                    episodes = info.episodes.orEmpty(),
                    selectedSeason = firstSeason
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                detailState = MediaDetailState.Error(
                    e.message ?: "Não foi possível carregar temporadas e episódios."
                )
            }
        }
    }

    /**
     * Ignored unless series details are currently shown. Changing the season keeps the loaded
     * episodes and changes only selectedSeason.
     */
    fun selectSeason(season: String) {
        val current = detailState as? MediaDetailState.Series ?: return
        detailState = current.copy(selectedSeason = season)
    }

    /**
     * Cancelling first stops an in-flight load from replacing Hidden with a result.
     */
    fun closeDetails() {
        detailJob?.cancel()
        detailState = MediaDetailState.Hidden
    }

    /**
     * Titles without a streamId cannot be played. The content key ties the player's progress to
     * this movie.
     */
    fun playMovie(state: MediaDetailState.Movie) {
        val streamId = state.stream.streamId ?: return
        playback = VodPlayback(
            title = state.details.title,
            streamUrls = StreamUrlBuilder.movieCandidates(state.stream, state.containerExtension),
            contentKey = WatchProgressStore.movieKey(streamId)
        )
    }

    fun playEpisode(series: SeriesStream, episode: Episode) {
        val episodeId = episode.id ?: return
        // Null parts are skipped. Series "Show", episode_num 3 and title "Pilot" give "Show • E3 •
        // Pilot".
        val title = listOfNotNull(
            series.name,
            episode.episode_num?.let { "E$it" },
            episode.title
        ).joinToString(" • ")

        playback = VodPlayback(
            title = title,
            streamUrls = StreamUrlBuilder.episodeCandidates(episode),
            contentKey = WatchProgressStore.episodeKey(episodeId)
        )

        series.seriesId?.let { seriesId ->
            WatchProgressStore.saveProgress(
                key = WatchProgressStore.seriesKey(seriesId),
                positionMs = 10_000L,
                durationMs = 100_000L
            )
        }
    }

    fun closePlayback() {
        playback = null
        // Bumping the revision invalidates every composition that called the watch-status
        // functions below, so they re-read WatchProgressStore after the player closes.
        watchRevision++
    }

    // Lê a revisão para que o Compose recomponha quando o progresso mudar.
    fun isMovieWatched(streamId: Int?): Boolean {
        watchRevision
        // A null id gives null from let, and comparing with true turns that into false.
        return streamId?.let { WatchProgressStore.isWatched(WatchProgressStore.movieKey(it)) } == true
    }

    fun movieHasProgress(streamId: Int?): Boolean {
        watchRevision
        return streamId?.let { WatchProgressStore.hasProgress(WatchProgressStore.movieKey(it)) } == true
    }

    fun isEpisodeWatched(episodeId: String?): Boolean {
        watchRevision
        return episodeId?.let { WatchProgressStore.isWatched(WatchProgressStore.episodeKey(it)) } == true
    }

    fun isSeriesWatched(seriesId: Int?): Boolean {
        watchRevision
        return seriesId?.let { WatchProgressStore.isWatched(WatchProgressStore.seriesKey(it)) } == true
    }

    fun seriesHasProgress(seriesId: Int?): Boolean {
        watchRevision
        return seriesId?.let { WatchProgressStore.hasProgress(WatchProgressStore.seriesKey(it)) } == true
    }

    /**
     * Returns "Continuar" only when the movie has stored progress, and returns null otherwise,
     * including for a null id.
     */
    fun movieResumeLabel(streamId: Int?): String? {
        watchRevision
        if (streamId == null) return null
        return if (WatchProgressStore.hasProgress(WatchProgressStore.movieKey(streamId))) {
            "Continuar"
        } else null
    }

    private suspend fun refreshMatches() {
        try {
            val updatedMatches = sportsRepository.getTodayMatches()
            // The screen state is updated before the shared snapshot and the disk cache. If saving
            // fails, the new matches stay on screen and the exception is swallowed below.
            matches = updatedMatches
            val updatedSnapshot = ContentStore.snapshot.copy(
                matches = updatedMatches,
                cachedAtMillis = System.currentTimeMillis()
            )
            ContentStore.update(updatedSnapshot)
            // Writing the cache runs on the IO dispatcher so the file save does not block the
            // coroutine's own dispatcher.
            withContext(Dispatchers.IO) { ContentCache.save(updatedSnapshot) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Mantém a lista anterior se a atualização falhar.
        }
    }

    companion object {
        /**
         * A sentinel category id that means "no category filter". It is shared with the UI through
         * the companion object.
         */
        const val ALL_CATEGORIES = "__all__"
        private const val FEATURED_COUNT = 5
        private const val MATCH_REFRESH_INTERVAL_MS = 30_000L
        private const val EPG_REFRESH_INTERVAL_MS = 60_000L
        /**
         * The keywords are lowercase and include both accented and unaccented spellings, since
         * category names are only lowercased before comparison.
         */
        private val LAUNCH_KEYWORDS = listOf("lançamento", "lancamento", "estreia", "novidade")
    }

}
