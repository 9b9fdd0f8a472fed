/*
 * Stand-in for the servers that the app talks to and that can't be had here: the IPTV panel's
 * Xtream API (player_api.php and the stream paths), the panel's config service, its list of
 * today's football matches, and TMDB's search. One small HTTP server on 127.0.0.1 answers them
 * all from the data files in stubs/data and the media in stubs/media, which a person can edit.
 *
 * By hand: see README.md ("Stand-in servers").
 * Tests start it in-process and point the app at it with the system properties
 * popplayer.panel.url and popplayer.tmdb.url (see pointAppHere).
 */
package com.belbenix.popplayer.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

class StubServer(private val dir: File = File("stubs"), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                runCatching { route(it) }.onFailure { e -> send(it, 500, "text/plain", (e.message ?: "erro").toByteArray()) }
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Points the app's panel, sports and TMDB calls at this server. */
    fun pointAppHere(): StubServer = apply {
        System.setProperty("popplayer.panel.url", "$baseUrl/")
        System.setProperty("popplayer.tmdb.url", "$baseUrl/tmdb/")
    }

    /** A data file, with {base} standing for this server's address. */
    private fun data(name: String): JsonObject =
        JsonParser.parseString(File(dir, "data/$name.json").readText().replace("{base}", baseUrl)).asJsonObject

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "/player_api.php" -> json(ex, xtream(query))
            path == "/api/config" -> json(ex, data("panel"))
            path == "/api/matches/today" -> json(ex, matches())
            path.startsWith("/tmdb/search/") -> tmdb(ex, path.removePrefix("/tmdb/search/"), query)
            path.startsWith("/images/") -> file(ex, File(dir, "media/" + path.removePrefix("/images/")), "image/png")
            else -> stream(ex, path.trim('/').split('/'))
        }
    }

    // --- Xtream ---------------------------------------------------------------------------

    private fun account(user: String?, pass: String?): JsonObject? =
        data("xtream").getAsJsonArray("accounts").map { it.asJsonObject }
            .firstOrNull { it["username"].asString == user && it["password"].asString == pass }

    private fun xtream(q: Map<String, String>): JsonElement {
        val account = account(q["username"], q["password"])
            ?: return obj("user_info" to obj("auth" to 0))
        val active = account["status"].asString.equals("Active", ignoreCase = true)
        val userInfo = obj("username" to account["username"].asString, "auth" to 1, "status" to account["status"].asString)
        val action = q["action"]
        if (action == null || !active) {
            return obj("user_info" to userInfo, "server_info" to obj("url" to "127.0.0.1", "port" to server.address.port.toString(), "server_protocol" to "http", "timestamp_now" to now() / 1000))
        }
        val x = data("xtream")
        return when (action) {
            "get_live_categories" -> x["live_categories"]
            "get_vod_categories" -> x["vod_categories"]
            "get_series_categories" -> x["series_categories"]
            "get_live_streams" -> x["live_streams"]
            "get_vod_streams" -> x["vod_streams"]
            "get_series" -> x["series"]
            "get_vod_info" -> vodInfo(x, q["vod_id"])
            "get_series_info" -> seriesInfo(x, q["series_id"])
            "get_short_epg" -> shortEpg(x, q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
            else -> obj("error" to "Ação desconhecida: $action")
        }
    }

    private fun findById(list: JsonArray, key: String, id: String?): JsonObject? =
        list.map { it.asJsonObject }.firstOrNull { it[key]?.asString == id }

    private fun vodInfo(x: JsonObject, id: String?): JsonElement {
        val stream = findById(x.getAsJsonArray("vod_streams"), "stream_id", id) ?: return JsonArray()
        val info = x.getAsJsonObject("vod_info")[id]?.asJsonObject ?: JsonObject()
        info.addProperty("name", stream["name"].asString)
        return obj("info" to info, "movie_data" to obj("stream_id" to stream["stream_id"].asInt, "name" to stream["name"].asString, "container_extension" to stream["container_extension"].asString))
    }

    private fun seriesInfo(x: JsonObject, id: String?): JsonElement {
        val series = findById(x.getAsJsonArray("series"), "series_id", id) ?: return JsonArray()
        val detail = x.getAsJsonObject("series_info")[id]?.asJsonObject ?: JsonObject()
        val info = (detail["info"]?.asJsonObject ?: JsonObject()).apply {
            addProperty("name", series["name"].asString)
            addProperty("cover", series["cover"].asString)
        }
        val episodes = detail.getAsJsonObject("episodes") ?: JsonObject()
        val seasons = JsonArray().apply {
            // Seasons here are built only from the episode keys, with a generated name, whereas a
            // real panel sends its own season entries.
            episodes.keySet().forEach { add(obj("season_number" to it.toInt(), "name" to "Temporada $it")) }
        }
        return obj("info" to info, "seasons" to seasons, "episodes" to episodes)
    }

    /** Programmes placed around now by their offsets; titles and descriptions in Base64, as the protocol sends them. */
    private fun shortEpg(x: JsonObject, streamId: String?, limit: Int): JsonElement {
        val listings = JsonArray()
        val base64 = Base64.getEncoder()
        x.getAsJsonObject("epg")[streamId]?.asJsonArray?.take(limit)?.forEach {
            val p = it.asJsonObject
            val start = now() / 1000 + p["start_offset_minutes"].asLong * 60
            val stop = start + p["duration_minutes"].asLong * 60
            listings.add(obj(
                "id" to p["title"].asString.hashCode().toString(),
                "epg_id" to streamId,
                "channel_id" to streamId,
                "title" to base64.encodeToString(p["title"].asString.toByteArray()),
                "description" to base64.encodeToString(p["description"].asString.toByteArray()),
                "start_timestamp" to start.toString(),
                "stop_timestamp" to stop.toString(),
            ))
        }
        return obj("epg_listings" to listings)
    }

    /** /live|movie|series/user/pass/id.ext, or /user/pass/id for live: the held clip for an existing id and a valid account. */
    private fun stream(ex: HttpExchange, parts: List<String>) {
        val (kind, rest) = if (parts.size == 4) parts[0] to parts.drop(1) else "live" to parts
        val account = if (rest.size == 3) account(rest[0], rest[1]) else null
        val id = rest.getOrNull(2)?.substringBefore('.')
        val ext = rest.getOrNull(2)?.substringAfter('.', "")
        val x = data("xtream")
        val exists = when (kind) {
            "live" -> findById(x.getAsJsonArray("live_streams"), "stream_id", id) != null
            "movie" -> findById(x.getAsJsonArray("vod_streams"), "stream_id", id) != null
            "series" -> x.getAsJsonObject("series_info").entrySet().any { (_, s) ->
                s.asJsonObject.getAsJsonObject("episodes").entrySet().any { (_, eps) -> findById(eps.asJsonArray, "id", id) != null }
            }
            else -> false
        }
        // Live without an extension gets the clip too; any other extension must be one held here.
        val clip = File(dir, "media/clip." + (ext?.ifEmpty { null } ?: "mp4"))
        if (account == null || !account["status"].asString.equals("Active", true) || !exists || !clip.isFile ||
            (kind != "live" && ext.isNullOrEmpty())
        ) {
            send(ex, 404, "text/plain", "Not found".toByteArray())
        } else {
            // Every existing id gets the same clip file, whereas a real panel streams each item's
            // own media.
            file(ex, clip, "video/mp4")
        }
    }

    // --- Sports and TMDB ------------------------------------------------------------------

    /** Each match is placed today by its kickoff offset from now. */
    private fun matches(): JsonElement {
        val out = JsonArray()
        data("sports").getAsJsonArray("matches").forEach {
            val m = it.asJsonObject.deepCopy()
            val kickoff = Date(now() + m.remove("kickoff_offset_minutes").asLong * 60_000)
            m.addProperty("horario", SimpleDateFormat("HH:mm", Locale.ROOT).format(kickoff))
            m.addProperty("data", SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(kickoff))
            out.add(m)
        }
        return out
    }

    private fun tmdb(ex: HttpExchange, kind: String, q: Map<String, String>) {
        // Any non-blank key is accepted here; TMDB checks that the key is valid and answers 401
        // for an unknown one.
        if (q["api_key"].isNullOrBlank()) return send(ex, 401, "application/json", """{"status_message":"Invalid API key"}""".toByteArray())
        val dateKey = if (kind == "movie") "release_date" else "first_air_date"
        val words = q["query"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val results = JsonArray()
        data("tmdb").getAsJsonArray(if (kind == "movie") "movies" else "tv").map { it.asJsonObject }
            .filter { e ->
                val title = (e["title"] ?: e["name"]).asString.lowercase()
                words.isNotEmpty() && words.all { it in title } && (q["year"] == null || e[dateKey].asString.startsWith(q["year"]!!))
            }
            .forEach { results.add(it) }
        // TMDB's search responses also carry total_pages, which this response leaves out.
        json(ex, obj("page" to 1, "results" to results, "total_results" to results.size()))
    }

    // --- helpers ---------------------------------------------------------------------------

    private fun now() = System.currentTimeMillis()

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                is JsonElement -> add(k, v)
                is Number -> addProperty(k, v)
                is String -> addProperty(k, v)
                null -> Unit
                else -> addProperty(k, v.toString())
            }
        }
    }

    private fun json(ex: HttpExchange, body: JsonElement) = send(ex, 200, "application/json", body.toString().toByteArray())

    private fun file(ex: HttpExchange, f: File, type: String) =
        if (f.isFile) send(ex, 200, type, f.readBytes()) else send(ex, 404, "text/plain", "Not found".toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8".takeIf { type.startsWith("application/json") || type.startsWith("text") } ?: type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = StubServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
            println("Stub servers at ${stub.baseUrl} (panel, Xtream, sports; TMDB under ${stub.baseUrl}/tmdb/)")
        }
    }
}
