/*
 * Wraps the Xtream panel API in suspend calls that return typed models. Login walks the enabled
 * DNS URLs and marks each one active in PanelConfigStore before calling the API through it.
 * Category and stream lists go through parseList. parseList accepts a JSON array, an object
 * holding an array, or an object keyed by integer strings. Any other shape becomes an
 * XtreamApiException whose message comes from describeNonListResponse. The EPG call picks the
 * current and next programme out of the short EPG listings.
 */
package com.belbenix.popplayer.data.repository

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.data.api.RetrofitClient
import com.belbenix.popplayer.data.model.Category
import com.belbenix.popplayer.data.model.ChannelEpg
import com.belbenix.popplayer.data.model.LiveStream
import com.belbenix.popplayer.data.model.LoginResponse
import com.belbenix.popplayer.data.model.SeriesInfoResponse
import com.belbenix.popplayer.data.model.SeriesStream
import com.belbenix.popplayer.data.model.VodInfoResponse
import com.belbenix.popplayer.data.model.VodStream
import java.lang.reflect.Type

class XtreamRepository {

    private val gson = Gson()
    /**
     * A getter rather than a stored value, so each access calls RetrofitClient.getApiService()
     * again after any setActiveDns.
     */
    private val api
        get() = RetrofitClient.getApiService()

    suspend fun login(user: String, pass: String): LoginResponse =
        loginWithDnsFailover(user, pass)

    /**
     * URLs are tried in order, and the first response with a userInfo whose auth is not 0 is
     * returned at once. A response with null userInfo or auth 0 is kept and the loop moves on. The
     * active DNS stays set to the last URL tried.
     */
    suspend fun loginWithDnsFailover(user: String, pass: String): LoginResponse {
        var lastError: Exception? = null
        var lastAuthFailed: LoginResponse? = null
        for (url in PanelConfigStore.enabledDnsUrls()) {
            try {
                PanelConfigStore.setActiveDns(url)
                val response = api.login(user, pass)
                val auth = response.userInfo?.auth
                if (response.userInfo == null || auth == 0) {
                    lastAuthFailed = response
                    continue
                }
                return response
            } catch (e: Exception) {
                lastError = e
            }
        }
        // An auth-failed response outranks an exception: if URL A throws and URL B returns auth 0,
        // B's response is returned. If every URL threw, the last exception is rethrown; with no
        // enabled URLs, an XtreamApiException is thrown.
        return lastAuthFailed ?: throw lastError ?: XtreamApiException("Nenhuma DNS do painel respondeu.")
    }

    suspend fun getLiveCategories(user: String, pass: String): List<Category> =
        parseList(api.getCategories(username = user, password = pass, action = "get_live_categories"), categoryListType)

    suspend fun getVodCategories(user: String, pass: String): List<Category> =
        parseList(api.getCategories(username = user, password = pass, action = "get_vod_categories"), categoryListType)

    suspend fun getSeriesCategories(user: String, pass: String): List<Category> =
        parseList(api.getCategories(username = user, password = pass, action = "get_series_categories"), categoryListType)

    suspend fun getLiveStreams(user: String, pass: String): List<LiveStream> =
        parseList(api.getLiveStreams(username = user, password = pass), liveStreamListType)

    suspend fun getVodStreams(user: String, pass: String): List<VodStream> =
        parseList(api.getVodStreams(username = user, password = pass), vodStreamListType)

    /**
     * Only a non-empty list ends the loop. If both actions give empty lists, the result is empty.
     * If the first throws and the second gives an empty list, the first action's exception is
     * thrown.
     */
    suspend fun getSeriesStreams(user: String, pass: String): List<SeriesStream> {
        var lastError: Exception? = null
        for (action in listOf("get_series", "get_series_streams")) {
            val result = runCatching {
                parseList<SeriesStream>(api.getSeriesStreams(username = user, password = pass, action = action), seriesStreamListType)
            }
            if (result.getOrNull()?.isNotEmpty() == true) return result.getOrThrow()
            (result.exceptionOrNull() as? Exception)?.let { lastError = it }
        }
        lastError?.let { throw it }
        return emptyList()
    }

    suspend fun getVodInfo(user: String, pass: String, vodId: Int): VodInfoResponse =
        api.getVodInfo(username = user, password = pass, vodId = vodId)

    suspend fun getSeriesInfo(user: String, pass: String, seriesId: Int): SeriesInfoResponse =
        api.getSeriesInfo(username = user, password = pass, seriesId = seriesId)

    /** EPG curto do canal + programa atual/próximo (xtream get_short_epg). */
    suspend fun getChannelEpg(user: String, pass: String, streamId: Int): ChannelEpg {
        // A failed EPG request is treated as an empty listing, so a ChannelEpg is still returned,
        // with null current and next.
        val listings = runCatching {
            api.getShortEpg(username = user, password = pass, streamId = streamId, limit = 12).listings.orEmpty()
        }.getOrDefault(emptyList())
        val now = System.currentTimeMillis()
        val sorted = listings.sortedBy { it.startMs }
        // The fallback treats endMs <= 0 as open-ended: with a start of 10:00, an end of 0 and now
        // at 10:30, that item is current.
        val current = sorted.firstOrNull { it.isCurrentlyPlaying(now) }
            ?: sorted.firstOrNull { it.startMs <= now && (it.endMs <= 0L || now < it.endMs) }
        val next = if (current == null) {
            // With no current item, next is the first future item, else the earliest listing, even
            // one already over.
            sorted.firstOrNull { it.startMs > now } ?: sorted.getOrNull(0)
        } else {
            // For current 10:00–11:00 with items at 10:30 and 11:00, the 11:00 item is chosen. If
            // none starts at or after the end, the item right after current in sorted order is
            // used.
            sorted.firstOrNull { it !== current && it.startMs >= current.endMs.coerceAtLeast(current.startMs) }
                ?: sorted.dropWhile { it !== current }.drop(1).firstOrNull()
        }
        return ChannelEpg(streamId, current, next, sorted)
    }

    private fun <T> parseList(element: JsonElement?, type: Type): List<T> {
        if (element == null || element.isJsonNull) return emptyList()
        if (element.isJsonArray) {
            return gson.fromJson<List<T>>(element, type).orEmpty()
        }
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            // The first array-valued entry in the object's iteration order is taken, whatever its
            // key.
            val arrEntry = obj.entrySet().firstOrNull { (_, value) -> value.isJsonArray }
            if (arrEntry != null) {
                return gson.fromJson<List<T>>(arrEntry.value, type).orEmpty()
            }
            // {"2":{…},"1":{…}} becomes an array ordered 1 then 2. Non-numeric keys and non-object
            // values are dropped.
            val indexed = obj.entrySet()
                .filter { (key, value) -> key.toIntOrNull() != null && value.isJsonObject }
                .sortedBy { it.key.toInt() }
                .map { it.value }
            if (indexed.isNotEmpty()) {
                val arr = JsonArray()
                for (entry in indexed) arr.add(entry)
                return gson.fromJson<List<T>>(arr, type).orEmpty()
            }
        }
        // Primitives land here, and so does an empty object {}, which throws rather than giving an
        // empty list.
        throw XtreamApiException(describeNonListResponse(element))
    }

    /** Mensagens curtas para respostas JSON não-listáveis do painel Xtream. */
    private fun describeNonListResponse(element: JsonElement): String {
        if (!element.isJsonObject) return "Resposta inesperada do servidor."
        val obj = element.asJsonObject
        // auth is read with asString, so both numeric 0 and "0" count as bad credentials. That
        // check comes before status.
        obj.get("user_info")?.takeIf { it.isJsonObject }?.asJsonObject?.let { userInfo ->
            val auth = userInfo.get("auth")?.asString
            val status = userInfo.get("status")?.asString
            if (auth == "0") return "Usuário ou senha inválidos."
            if (status != null && !status.equals("Active", ignoreCase = true)) {
                return "Conta $status. Verifique sua assinatura."
            }
            return "O servidor não liberou o conteúdo para esta conta."
        }
        // The first primitive among error, message and msg is returned verbatim as the message.
        listOf("error", "message", "msg").forEach { key ->
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.let { return it }
        }
        return "Resposta inesperada do servidor."
    }

    companion object {
        /**
         * The TypeTokens keep each element type for Gson at runtime and are built once for all
         * instances.
         */
        private val categoryListType = object : TypeToken<List<Category>>() {}.type
        private val liveStreamListType = object : TypeToken<List<LiveStream>>() {}.type
        private val vodStreamListType = object : TypeToken<List<VodStream>>() {}.type
        private val seriesStreamListType = object : TypeToken<List<SeriesStream>>() {}.type
    }
}
