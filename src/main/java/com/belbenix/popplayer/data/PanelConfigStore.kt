/*
 * Keeps the panel-supplied DNS list, branding images, app name, home banner mode, ad banners,
 * support number and colors as app-wide state. `initialize` restores this from SharedPreferences,
 * and `applyRemote` replaces it from a fetched config and writes it back. `initialize` must run
 * first, because `applyRemote` checks that prefs exist. Both paths, and `setActiveDns`, push the
 * chosen DNS into `RetrofitClient` and `StreamUrlBuilder`. Color settings go to `AppColors`, from
 * the response or from the stored values.
 */
package com.belbenix.popplayer.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belbenix.popplayer.data.api.RetrofitClient
import com.belbenix.popplayer.data.model.PanelAdBanner
import com.belbenix.popplayer.data.model.PanelAds
import com.belbenix.popplayer.data.model.PanelBranding
import com.belbenix.popplayer.data.model.PanelColors
import com.belbenix.popplayer.data.model.PanelConfigResponse
import com.belbenix.popplayer.data.model.PanelSupport
import com.belbenix.popplayer.ui.theme.AppColors

/**
 * Panel branding, ads, support and DNS config, cached in shared preferences.
 */
object PanelConfigStore {
    /** Base64-encoded panel base URL. */
    private const val PANEL_URL_KEY = ""

    /**
     * Used when the stored or remote DNS list is empty, and when `applyDnsToClients` gets a URL
     * that does not normalize.
     */
    const val FALLBACK_DNS = "http://dns.example:80"
    private const val PREFS = "panel_config"
    /**
     * The DNS list is stored as one pipe-joined string and split again in `initialize`.
     */
    private const val KEY_DNS = "dns_urls"
    private const val KEY_ACTIVE_DNS = "active_dns"
    private const val KEY_LOGO = "logo"
    private const val KEY_WALL_SPLASH = "wall_splash"
    private const val KEY_WALL_LOGIN = "wall_login"
    private const val KEY_WALL_HOME = "wall_home"
    private const val KEY_APP_NAME = "app_name"
    private const val KEY_BANNER_MODE = "banner_mode"
    private const val KEY_ADS = ""
    private const val KEY_WHATSAPP = "whatsapp"
    private const val KEY_TEXT_MODE = "text_mode"
    private const val KEY_TEXT_COLOR = "text_color"
    private const val KEY_TEXT_COLOR2 = "text_color2"
    private const val KEY_TEXT_ALPHA = "text_alpha"
    private const val KEY_UI_MODE = "ui_mode"
    private const val KEY_UI_COLOR = "ui_color"
    private const val KEY_UI_COLOR2 = "ui_color2"
    private const val KEY_UI_ALPHA = "ui_alpha"
    /**
     * Only written, in `applyRemote`; it falls back to the current epoch seconds when the config
     * has no `updated_at`.
     */
    private const val KEY_UPDATED = "updated_at"

    /**
     * Set only by `initialize`. `applyRemote` fails without it, and `setActiveDns` skips
     * persisting without it.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Plain fields, not Compose state, so DNS changes do not trigger recomposition.
     */
    private var dnsUrls: List<String> = listOf(FALLBACK_DNS)

    var activeDns: String = FALLBACK_DNS
        private set

    /**
     * Compose state: composables reading these fields recompose when `initialize` or `applyRemote`
     * changes them.
     */
    var logoUrl by mutableStateOf<String?>(null)
        private set

    var wallpaperSplash by mutableStateOf<String?>(null)
        private set

    var wallpaperLogin by mutableStateOf<String?>(null)
        private set

    var wallpaperHome by mutableStateOf<String?>(null)
        private set

    /** Wallpaper slot currently shown. */
    var activeWallpaperSlot by mutableStateOf(BrandWallpaperSlot.HOME)

    var appName by mutableStateOf("PopPlayer")
        private set

    /**
     * Persisted as "manual" for `MANUAL` and as an empty string otherwise, then parsed back
     * through `HomeBannerMode.from`.
     */
    var homeBannerMode by mutableStateOf(HomeBannerMode.TMDB)
        private set

    var adBanners by mutableStateOf<List<PanelAdBanner>>(emptyList())
        private set

    /**
     * Holds digits only, and only when there are at least 10 of them; otherwise it is null.
     */
    var whatsappNumber by mutableStateOf<String?>(null)
        private set

    val panelApiKey: String
        get() = PANEL_URL_KEY.ifBlank { "" }

    /**
     * Derived on every read by decoding `panelApiKey`.
     */
    val panelBaseUrl: String
        get() = decodePanelBaseUrl(panelApiKey)

    /**
     * Restores the state saved by `applyRemote`. Blank stored strings count as unset, because
     * `applyRemote` writes nulls as empty strings.
     */
    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        appName = (prefs.getString(KEY_APP_NAME, "PopPlayer") ?: "").ifBlank { "PopPlayer" }
        logoUrl = prefs.getString(KEY_LOGO, null)?.takeIf { it.isNotBlank() }
        wallpaperSplash = prefs.getString(KEY_WALL_SPLASH, null)?.takeIf { it.isNotBlank() }
        wallpaperLogin = prefs.getString(KEY_WALL_LOGIN, null)?.takeIf { it.isNotBlank() }
        wallpaperHome = prefs.getString(KEY_WALL_HOME, null)?.takeIf { it.isNotBlank() }
        homeBannerMode = HomeBannerMode.from(prefs.getString(KEY_BANNER_MODE, ""))
        adBanners = decodeAds(prefs.getString(KEY_ADS, null))
        // Same rule as `applyRemote`: for example, "+1 (555) 010-0000" keeps 11 digits, while
        // "12345" becomes null.
        whatsappNumber = prefs.getString(KEY_WHATSAPP, null)?.filter { it.isDigit() }?.takeIf { it.length >= 10 }
        AppColors.applyFromPrefs(
            textMode = prefs.getString(KEY_TEXT_MODE, "solid") ?: "",
            textColor = prefs.getString(KEY_TEXT_COLOR, "") ?: "",
            textColor2 = prefs.getString(KEY_TEXT_COLOR2, "") ?: "",
            textAlpha = prefs.getInt(KEY_TEXT_ALPHA, 100),
            uiMode = prefs.getString(KEY_UI_MODE, "solid") ?: "",
            uiColor = prefs.getString(KEY_UI_COLOR, "") ?: "",
            uiColor2 = prefs.getString(KEY_UI_COLOR2, "") ?: "",
            uiAlphaPct = prefs.getInt(KEY_UI_ALPHA, 100)
        )
        val cached = prefs.getString(KEY_DNS, null)?.split('|')?.map { it.trim() }?.filter { it.isNotBlank() }
            ?.ifEmpty { listOf(FALLBACK_DNS) }
            ?: listOf(FALLBACK_DNS)
        dnsUrls = cached
        // A stored active DNS is used even if it is missing from the list; otherwise the first
        // list entry is used.
        activeDns = prefs.getString(KEY_ACTIVE_DNS, null)?.takeIf { it.isNotBlank() }
            ?: dnsUrls.firstOrNull()
            ?: FALLBACK_DNS
        applyDnsToClients(activeDns)
    }

    fun applyRemote(config: PanelConfigResponse) {
        // Fails with `IllegalStateException` before any state changes if `initialize` has not run.
        check(::prefs.isInitialized)

        val urls = config.dns
            .sortedBy { it.priority }
            .mapNotNull { normalizeDns(it.url) }
            .distinct()
            .ifEmpty { listOf(FALLBACK_DNS) }
        dnsUrls = urls

        val b = config.branding ?: PanelBranding()
        logoUrl = b.logo?.takeIf { it.isNotBlank() }
        wallpaperSplash = b.wallpaper_splash?.takeIf { it.isNotBlank() }
        wallpaperLogin = b.wallpaper_login?.takeIf { it.isNotBlank() }
        wallpaperHome = b.wallpaper_home?.takeIf { it.isNotBlank() }
        appName = (config.app_name ?: "").ifBlank { "PopPlayer" }

        val ads = config.ads ?: PanelAds()
        homeBannerMode = HomeBannerMode.from(ads.home_banner_mode)
        // Keeps at most three banners that have an image, which matches the limit and the image
        // rule in `decodeAds`.
        adBanners = ads.banners.filter { !it.image.isNullOrBlank() }.take(3)

        val s = config.support ?: PanelSupport()
        whatsappNumber = s.whatsapp?.filter { it.isDigit() }?.takeIf { it.length >= 10 }

        val c = config.colors ?: PanelColors()
        // The same color fields are saved below, so that `initialize` can reapply them through
        // `applyFromPrefs`.
        AppColors.apply(c)

        // Keeps the current choice if the new list still offers it; otherwise it takes the
        // highest-priority entry.
        activeDns = if (urls.contains(activeDns)) activeDns else urls.first()
        applyDnsToClients(activeDns)

        // Nulls are saved as empty strings. `apply()` writes asynchronously, while the in-memory
        // state is already updated.
        prefs.edit()
            .putString(KEY_DNS, urls.joinToString("|"))
            .putString(KEY_ACTIVE_DNS, activeDns)
            .putString(KEY_LOGO, logoUrl.orEmpty())
            .putString(KEY_WALL_SPLASH, wallpaperSplash.orEmpty())
            .putString(KEY_WALL_LOGIN, wallpaperLogin.orEmpty())
            .putString(KEY_WALL_HOME, wallpaperHome.orEmpty())
            .putString(KEY_APP_NAME, appName)
            .putString(KEY_BANNER_MODE, if (homeBannerMode == HomeBannerMode.MANUAL) "manual" else "")
            .putString(KEY_ADS, encodeAds(adBanners))
            .putString(KEY_WHATSAPP, whatsappNumber.orEmpty())
            .putString(KEY_TEXT_MODE, c.text?.mode ?: "solid")
            .putString(KEY_TEXT_COLOR, c.text?.color ?: "")
            .putString(KEY_TEXT_COLOR2, c.text?.color2 ?: "")
            .putInt(KEY_TEXT_ALPHA, c.text?.alpha ?: 100)
            .putString(KEY_UI_MODE, c.ui?.mode ?: "solid")
            .putString(KEY_UI_COLOR, c.ui?.color ?: "")
            .putString(KEY_UI_COLOR2, c.ui?.color2 ?: "")
            .putInt(KEY_UI_ALPHA, c.ui?.alpha ?: 100)
            .putLong(KEY_UPDATED, config.updated_at ?: (System.currentTimeMillis() / 1000L))
            .apply()
    }

    fun enabledDnsUrls(): List<String> {
        val stored = dnsUrls.ifEmpty { listOf(FALLBACK_DNS) }
        val merged = buildList {
            add(activeDns)
            addAll(stored)
        }.mapNotNull { normalizeDns(it) }.distinct()
        return merged
    }

    /**
     * Blank input is ignored. Memory and clients update even before `initialize`, but the choice
     * is persisted only once prefs exist.
     */
    fun setActiveDns(url: String) {
        val normalized = normalizeDns(url) ?: return
        activeDns = normalized
        applyDnsToClients(normalized)
        if (::prefs.isInitialized) {
            prefs.edit().putString(KEY_ACTIVE_DNS, normalized).apply()
        }
    }

    /**
     * Splash and login fall back to the home image, and home falls back to splash. The result is
     * null when neither is set.
     */
    fun wallpaperFor(slot: BrandWallpaperSlot): String? = when (slot) {
        BrandWallpaperSlot.SPLASH -> wallpaperSplash ?: wallpaperHome
        BrandWallpaperSlot.LOGIN -> wallpaperLogin ?: wallpaperHome
        BrandWallpaperSlot.HOME -> wallpaperHome ?: wallpaperSplash
    }

    /**
     * Normalizes again, so both clients always get a schemed URL without a trailing slash.
     */
    private fun applyDnsToClients(url: String) {
        val normalized = normalizeDns(url) ?: FALLBACK_DNS
        RetrofitClient.setXtreamBaseUrl(normalized)
        StreamUrlBuilder.setBaseUrl(normalized)
    }

    fun normalizeDns(url: String?): String? {
        if (url.isNullOrBlank()) return null
        var u = url.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        return u.trimEnd('/')
    }

    fun decodePanelBaseUrl(apiKey: String): String {
        val trimmed = apiKey.trim()
        val decoded = runCatching {
            String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8).trim()
        }.getOrDefault("")
        val base = decoded.ifBlank { "https://panel.example" }
        val httpsBase = when {
            base.startsWith("http://") || base.startsWith("https://") -> base
            else -> "https://$base"
        }
        return if (httpsBase.endsWith("/")) httpsBase else "$httpsBase/"
    }

    /**
     * Ad banner rows: `id|title|subtitle|link_url|image` per line (no nulls). Pipes and line breaks
     * in the texts become spaces, and pipes in the addresses become `%7C`.
     */
    private fun encodeAds(list: List<PanelAdBanner>): String =
        list.joinToString("\n") { b ->
            listOf(b.id.orEmpty(), b.title.orEmpty().replace(Regex("[|\r\n]"), " "), b.subtitle.orEmpty().replace(Regex("[|\r\n]"), " "), b.link_url.orEmpty().replace("|", "%7C"), b.image.orEmpty().replace("|", "%7C")).joinToString("|")
        }

    /**
     * Drops lines with fewer than five fields or a blank image, ignores fields after the fifth,
     * and keeps at most three banners.
     */
    private fun decodeAds(raw: String?): List<PanelAdBanner> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.lineSequence().mapNotNull { line ->
            val p = line.split('|')
            if (p.size < 5 || p[4].isBlank()) return@mapNotNull null
            PanelAdBanner(p[0], p[1], p[2], p[3], p[4])
        }.take(3).toList()
    }
}
