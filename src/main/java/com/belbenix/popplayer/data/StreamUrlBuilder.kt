/*
 * Builds ordered lists of candidate playback URLs for live channels, movies and series episodes
 * from a base URL and the current session's credentials, so a caller can try them one after
 * another. Each list is empty when the item has no id. baseUrl is volatile so a change made on one
 * thread is seen by builders on others.
 */
package com.belbenix.popplayer.data

import android.net.Uri
import com.belbenix.popplayer.data.model.Episode
import com.belbenix.popplayer.data.model.LiveStream
import com.belbenix.popplayer.data.model.VodStream

object StreamUrlBuilder {
    @Volatile
    private var baseUrl = "http://panel.example:80"

    private val VIDEO_EXTENSIONS = listOf("mp4", "mkv", "ts", "avi", "m3u8", "mov")

    fun setBaseUrl(url: String) {
        // Falls back to the default whenever normalizeDns returns null.
        baseUrl = PanelConfigStore.normalizeDns(url) ?: "http://panel.example:80"
    }

    /**
     * Three forms in order: HLS under /live, TS under /live, then a path with no type segment or
     * extension.
     */
    fun liveCandidates(stream: LiveStream): List<String> {
        val id = stream.streamId ?: return emptyList()
        val credentials = credentialsPath()
        return listOf(
            "$baseUrl/live/$credentials/$id.m3u8",
            "$baseUrl/live/$credentials/$id.ts",
            "$baseUrl/$credentials/$id"
        )
    }

    fun movieCandidates(
        stream: VodStream,
        preferredExtension: String? = null
    ): List<String> {
        val id = stream.streamId ?: return emptyList()
        val credentials = credentialsPath()
        return buildUrls(
            type = "movie",
            credentials = credentials,
            id = id.toString(),
            preferredExtension = preferredExtension?.takeIf { it.isNotBlank() }
                ?: stream.containerExtension?.takeIf { it.isNotBlank() }
        )
    }

    fun episodeCandidates(episode: Episode): List<String> {
        // A blank episode id is treated like a missing one.
        val id = episode.id?.takeIf { it.isNotBlank() } ?: return emptyList()
        val credentials = credentialsPath()
        return buildUrls(
            type = "series",
            credentials = credentials,
            id = id,
            preferredExtension = episode.container_extension?.takeIf { it.isNotBlank() }
        )
    }

    private fun buildUrls(
        type: String,
        credentials: String,
        id: String,
        preferredExtension: String?
    ): List<String> {
        // The preferred extension goes first, lowercased; distinct drops its later duplicate.
        // "MKV" gives mkv, mp4, ts, avi, m3u8 and mov (6 URLs), while "webm" gives 7.
        val extensions = buildList {
            preferredExtension?.lowercase()?.let { add(it) }
            addAll(VIDEO_EXTENSIONS)
        }.distinct()

        return extensions.map { ext ->
            "$baseUrl/$type/$credentials/$id.$ext"
        }
    }

    /**
     * Read at each call, so URLs follow the current SessionManager values; Uri.encode escapes
     * characters such as '/' so a password cannot add path segments.
     */
    private fun credentialsPath(): String =
        "${Uri.encode(SessionManager.username)}/${Uri.encode(SessionManager.password)}"
}
