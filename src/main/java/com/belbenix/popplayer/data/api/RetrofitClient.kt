package com.belbenix.popplayer.data.api

import com.belbenix.popplayer.data.PanelConfigStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit services of the Xtream panel (at the active DNS), of the panel's config and sports
 * service (at PanelConfigStore.panelBaseUrl) and of TMDB.
 *
 * The JVM system properties `popplayer.panel.url` and `popplayer.tmdb.url` point the panel and
 * TMDB at another address (this machine's, for runs and tests); without them the code's own
 * addresses stand.
 */
object RetrofitClient {
    private const val TMDB_BASE_URL = "https://api.themoviedb.org/3/"

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var apiService: XtreamApiService = create(PanelConfigStore.FALLBACK_DNS)

    /** Every later getApiService() talks to this DNS. */
    fun setXtreamBaseUrl(url: String) {
        apiService = create(url)
    }

    fun getApiService(): XtreamApiService = apiService

    val panelApiService: PanelApiService
        get() = create(panelUrl())

    val sportsApiService: SportsApiService
        get() = create(panelUrl())

    val tmdbApiService: TmdbApiService
        get() = create(System.getProperty("popplayer.tmdb.url") ?: TMDB_BASE_URL)

    private fun panelUrl(): String = System.getProperty("popplayer.panel.url") ?: PanelConfigStore.panelBaseUrl

    private inline fun <reified T> create(baseUrl: String): T =
        Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(T::class.java)
}
