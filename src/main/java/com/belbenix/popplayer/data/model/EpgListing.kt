/*
 * Gson-mapped EPG programme entry whose loosely typed JSON fields are turned into display text,
 * epoch milliseconds and playback state by the helpers in EpgModels. Times prefer the numeric
 * timestamps and fall back to parsing the start/end strings. Every derived property is a getter,
 * so it is recomputed on each read.
 */
package com.belbenix.popplayer.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class EpgListing(
    val id: String? = null,
    @SerializedName("epg_id") val epgId: String? = null,
    val title: String? = null,
    val lang: String? = null,
    val start: String? = null,
    val end: String? = null,
    val description: String? = null,
    @SerializedName("channel_id") val channelId: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: JsonElement? = null,
    @SerializedName("stop_timestamp") val stopTimestamp: JsonElement? = null,
    @SerializedName("now_playing") val nowPlaying: JsonElement? = null,
    @SerializedName("has_archive") val hasArchive: JsonElement? = null
) {
    val decodedTitle: String
        get() = decodeEpgText(title).ifBlank { "Programa sem título" }

    val decodedDescription: String
        get() = decodeEpgText(description)

    val startMs: Long
        get() {
            val raw = jsonToLong(startTimestamp)
            // A raw 1700000000 (seconds) becomes 1700000000000 ms; zero or unreadable input falls
            // back to the date string, and then to 0.
            return if (raw > 0L) msFactor(raw) * raw else parseDateTime(start) ?: 0L
        }

    val endMs: Long
        get() {
            val raw = jsonToLong(stopTimestamp)
            return if (raw > 0L) msFactor(raw) * raw else parseDateTime(end) ?: 0L
        }

    val isNowPlayingFlag: Boolean
        get() = jsonToLong(nowPlaying) == 1L

    val timeRangeLabel: String
        get() {
            val startLabel = formatClock(startMs)
            val endLabel = formatClock(endMs)
            return if (startLabel != null && endLabel != null) {
                "$startLabel-$endLabel"
            } else {
                // With no start time the label is empty even if the end is known.
                startLabel ?: ""
            }
        }

    fun progressFraction(nowMs: Long = System.currentTimeMillis()): Float {
        // Unknown start or a non-positive span gives 0 and avoids dividing by zero; e.g. start
        // 1000, end 3000, now 2500 gives 0.75.
        if (startMs <= 0L || endMs <= startMs) return 0f
        return ((nowMs - startMs).toFloat() / (endMs - startMs).toFloat())
            .coerceIn(0f, 1f)
    }

    fun isCurrentlyPlaying(nowMs: Long = System.currentTimeMillis()): Boolean {
        // The server flag wins over the clock, so a flagged listing counts as current even outside
        // its range.
        if (isNowPlayingFlag) return true
        if (startMs <= 0L || endMs <= startMs) return false
        // End is exclusive, so at the boundary only the following programme counts as current.
        return nowMs in startMs until endMs
    }
}
