/*
 * Helpers that turn loosely typed EPG JSON into usable values: possibly Base64 text, numbers sent
 * as numbers, strings or booleans, second-or-millisecond timestamps, several date-string formats,
 * and clock labels.
 */
package com.belbenix.popplayer.data.model

import android.util.Base64
import com.google.gson.JsonElement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun decodeEpgText(value: String?): String {
    if (value.isNullOrBlank()) return ""
    val decoded = runCatching {
        String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
            .trim()
    }.getOrNull()
    // Decoded text is kept only if it is non-blank and has no control characters besides newline,
    // carriage return and tab; otherwise the trimmed input is treated as plain text.
    return if (!decoded.isNullOrBlank() && decoded.all { it.code >= 32 || it == '\n' || it == '\r' || it == '\t' }) {
        decoded
    } else {
        value.trim()
    }
}

internal fun jsonToLong(element: JsonElement?): Long = when {
    element == null || element.isJsonNull -> 0L
    !element.isJsonPrimitive -> 0L
    element.asJsonPrimitive.isNumber -> element.asJsonPrimitive.asLong
    // Non-numeric strings map to 0, which callers treat as absent.
    element.asJsonPrimitive.isString -> element.asJsonPrimitive.asString.toLongOrNull() ?: 0L
    element.asJsonPrimitive.isBoolean -> if (element.asJsonPrimitive.asBoolean) 1L else 0L
    else -> 0L
}

// Timestamps below 10^10 are taken as seconds and scaled to milliseconds.
internal fun msFactor(value: Long): Long = if (value in 1L until 10_000_000_000L) 1000L else 1L

internal fun parseDateTime(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss")
    for (pattern in patterns) {
        runCatching {
            // Patterns are tried in order and the first successful parse wins; times are read in
            // the device's default time zone.
            SimpleDateFormat(pattern, Locale.US).apply { isLenient = true }.parse(value)?.time
        }.getOrNull()?.let { return it }
    }
    return null
}

internal fun formatClock(ms: Long): String? {
    if (ms <= 0L) return null
    val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
    return formatter.format(Date(ms))
}
