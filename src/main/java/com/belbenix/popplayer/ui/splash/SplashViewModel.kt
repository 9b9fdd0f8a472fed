/*
 * Runs the app's startup sequence and publishes each step as Compose-observed splash state. One
 * coroutine refreshes panel settings, checks for a stored session and loads the disk cache into
 * ContentStore. If the cache is usable it only validates the account; otherwise it downloads live,
 * movie, series and match lists. It ends in Ready, NeedsLogin or Error. start runs this once per
 * view model, and retry, useCachedContent and logout let the screen react to the result, all
 * through the shared SessionManager, ContentStore and ContentCache objects.
 */
package com.belbenix.popplayer.ui.splash

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.popplayer.data.ContentCache
import com.belbenix.popplayer.data.ContentSnapshot
import com.belbenix.popplayer.data.ContentStore
import com.belbenix.popplayer.data.SessionManager
import com.belbenix.popplayer.data.repository.PanelConfigRepository
import com.belbenix.popplayer.data.repository.SportsRepository
import com.belbenix.popplayer.data.repository.XtreamRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every dependency has a default instance, so the class can be created without arguments.
 */
class SplashViewModel(
    private val repository: XtreamRepository = XtreamRepository(),
    val sportsRepository: SportsRepository = SportsRepository(),
    private val panelRepository: PanelConfigRepository = PanelConfigRepository(),
) : ViewModel() {

    /**
     * The screen reads this state; only this class assigns it, beginning with a generic loading
     * message before load runs.
     */
    var state by mutableStateOf<SplashState>(SplashState.Loading("Preparando o app..."))
        private set

    /**
     * This is set once and never reset, so start only loads on its first call.
     */
    private var started = false

    /**
     * Later calls return at once and ignore their forceRefresh; further attempts go through retry.
     */
    fun start(forceRefresh: Boolean = false) {
        if (started) return
        started = true
        load(forceRefresh = forceRefresh)
    }

    /**
     * This forces a network sync when the last attempt was a sync still in Loading, ended in
     * Error, or left the store empty. For example, after an Error with cached content it reloads
     * with forceRefresh true, while from Ready with content it reloads from cache.
     */
    fun retry() {
        val loading = state as? SplashState.Loading
        val forceRefresh = loading?.isSync == true || state is SplashState.Error
        load(forceRefresh = forceRefresh || !ContentStore.snapshot.hasContent)
    }

    /**
     * If the store holds no content, the state stays as it is.
     */
    fun useCachedContent() {
        if (ContentStore.snapshot.hasContent) state = SplashState.Ready
    }

    /**
     * The session is cleared before the state changes, so a later load sees no session and stops
     * at NeedsLogin.
     */
    fun logout() {
        SessionManager.clear()
        state = SplashState.NeedsLogin
    }

    /**
     * The steps run in order on viewModelScope and replace state as they go; cancellation
     * propagates through the catch blocks.
     */
    private fun load(forceRefresh: Boolean) {
        viewModelScope.launch {
            state = SplashState.Loading("Conectando ao painel...")
            // A panel fetch failure is discarded, so startup always continues past this step.
            runCatching { panelRepository.fetchAndCache() }

            // Without a session, the flow stops before reading the cache.
            if (!SessionManager.hasSession) {
                state = SplashState.NeedsLogin
                return@launch
            }

            state = SplashState.Loading(
                if (forceRefresh) "Sincronizando catálogo..." else "Abrindo cache local...",
                isSync = forceRefresh,
            )

            // The cache is read on the IO dispatcher and copied into the store, so the counts
            // below and an Error's hasCachedContent reflect it.
            val cached = withContext(Dispatchers.IO) { ContentCache.load() }
            if (cached != null) ContentStore.update(cached)

            // The network path is taken when forced, when there is no cache, or when the cache
            // holds no content.
            if (forceRefresh || cached == null || !cached.hasContent) {
                try {
                    state = SplashState.Loading("Validando sua conta...", ContentCounts.from(ContentStore.snapshot), forceRefresh)
                    validateAccount()

                    // Each list starts from its cached value (empty without a cache), so a failed
                    // fetch leaves the previous data in place.
                    var liveStreams = cached?.liveStreams.orEmpty()
                    var liveCategories = cached?.liveCategories.orEmpty()
                    var vodStreams = cached?.vodStreams.orEmpty()
                    var vodCategories = cached?.vodCategories.orEmpty()
                    var seriesStreams = cached?.seriesStreams.orEmpty()
                    var seriesCategories = cached?.seriesCategories.orEmpty()
                    var matches = cached?.matches.orEmpty()

                    // This local function reads the current values of the lists, so each message
                    // carries the counts gathered so far.
                    fun emitProgress(message: String) {
                        state = SplashState.Loading(
                            message = message,
                            counts = ContentCounts(liveStreams.size, vodStreams.size, seriesStreams.size),
                            isSync = forceRefresh,
                        )
                    }

                    emitProgress("Carregando canais ao vivo...")
                    // Streams and categories are fetched one after the other; runCatching turns
                    // any failure into a Result rather than aborting.
                    val liveLoad = runCatching {
                        repository.getLiveStreams(SessionManager.username, SessionManager.password)
                    }
                    val liveCategoryLoad = runCatching {
                        repository.getLiveCategories(SessionManager.username, SessionManager.password)
                    }
                    // If the live fetch throws and the cache held 1200 channels, liveStreams stays
                    // at 1200 and the next message says so.
                    liveStreams = liveLoad.getOrDefault(liveStreams)
                    liveCategories = liveCategoryLoad.getOrDefault(liveCategories)
                    emitProgress("Canais carregados: ${liveStreams.size}")

                    emitProgress("Carregando filmes...")
                    val vodLoad = runCatching {
                        repository.getVodStreams(SessionManager.username, SessionManager.password)
                    }
                    val vodCategoryLoad = runCatching {
                        repository.getVodCategories(SessionManager.username, SessionManager.password)
                    }
                    vodStreams = vodLoad.getOrDefault(vodStreams)
                    vodCategories = vodCategoryLoad.getOrDefault(vodCategories)
                    emitProgress("Filmes carregados: ${vodStreams.size}")

                    emitProgress("Carregando séries...")
                    val seriesLoad = runCatching {
                        repository.getSeriesStreams(SessionManager.username, SessionManager.password)
                    }
                    val seriesCategoryLoad = runCatching {
                        repository.getSeriesCategories(SessionManager.username, SessionManager.password)
                    }
                    seriesStreams = seriesLoad.getOrDefault(seriesStreams)
                    seriesCategories = seriesCategoryLoad.getOrDefault(seriesCategories)
                    emitProgress("Séries carregadas: ${seriesStreams.size}")

                    emitProgress("Carregando jogos do dia...")
                    val matchesLoad = runCatching { sportsRepository.getTodayMatches() }
                    matches = matchesLoad.getOrDefault(matches)

                    // Fail only when live, movies and series all failed to load
                    val contentErrors = listOf(liveLoad, vodLoad, seriesLoad)
                        .mapNotNull { it.exceptionOrNull() }
                        .filterNot { it is CancellationException }
                    // A failed category or matches fetch never counts here; those lists quietly
                    // keep their cached values. With all three failing, the first error reaches
                    // the generic catch and becomes an Error whose hasCachedContent reflects whatever
                    // the store still holds.
                    if (contentErrors.size == 3) throw contentErrors.first()

                    // The timestamp is the sync time even when some lists were kept from the
                    // cache.
                    val snapshot = ContentSnapshot(
                        liveCategories = liveCategories,
                        liveStreams = liveStreams,
                        vodCategories = vodCategories,
                        vodStreams = vodStreams,
                        seriesCategories = seriesCategories,
                        seriesStreams = seriesStreams,
                        matches = matches,
                        cachedAtMillis = System.currentTimeMillis(),
                    )
                    // The store is updated before the disk write, so if saving throws, the catch
                    // below reports an Error while the store already holds the new content.
                    ContentStore.update(snapshot)
                    withContext(Dispatchers.IO) { ContentCache.save(snapshot) }
                    emitProgress("Sincronização concluída")
                    state = SplashState.Ready
                } catch (e: CancellationException) {
                    throw e
                } catch (e: NeedsLoginException) {
                    SessionManager.clear()
                    state = SplashState.NeedsLogin
                } catch (e: Exception) {
                    state = SplashState.Error(
                        e.message ?: "Não foi possível carregar o conteúdo.",
                        hasCachedContent = ContentStore.snapshot.hasContent,
                    )
                }
            } else {
                // Cached content is usable; only validate the account
                val counts = ContentCounts.from(cached)
                // On this path the counts come straight from the cache, with isSync false.
                try {
                    state = SplashState.Loading("Validando sua conta...", counts, false)
                    validateAccount()
                    // Refresh only the matches list in the background
                    launch {
                        // This child coroutine runs after Ready is set. A failure leaves matches
                        // unchanged, and copying the current store snapshot changes only matches
                        // and the timestamp.
                        runCatching { sportsRepository.getTodayMatches() }.getOrNull()?.let { matches ->
                            val updated = ContentStore.snapshot.copy(matches = matches, cachedAtMillis = System.currentTimeMillis())
                            ContentStore.update(updated)
                            withContext(Dispatchers.IO) { ContentCache.save(updated) }
                        }
                    }
                    state = SplashState.Loading("Pronto!", counts, false)
                    state = SplashState.Ready
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // On this path an inactive account or a network error during validation still
                    // ends in Ready with cached content, while the sync path turns the same errors
                    // into Error.
                    if (e is NeedsLoginException) {
                        SessionManager.clear()
                        state = SplashState.NeedsLogin
                    } else {
                        // Non-session error: keep going with the cached content
                        state = SplashState.Ready
                    }
                }
            }
        }
    }

    /**
     * This logs in with the stored credentials. A missing userInfo or auth of 0 means a login is
     * needed. Any status other than Active (case-insensitive), including null, throws an error
     * naming the status, or "inativa" when status is null; otherwise it returns normally.
     */
    private suspend fun validateAccount() {
        val login = repository.login(SessionManager.username, SessionManager.password)
        val userInfo = login.userInfo
        when {
            userInfo == null || userInfo.auth == 0 -> throw NeedsLoginException()
            !userInfo.status.equals("Active", ignoreCase = true) -> {
                throw IllegalStateException("Conta ${userInfo.status ?: "inativa"}. Verifique sua assinatura.")
            }
        }
    }

    /**
     * The catch blocks in load match this type to tell a rejected session apart from other
     * failures.
     */
    private class NeedsLoginException : Exception("Sessão inválida")
}
