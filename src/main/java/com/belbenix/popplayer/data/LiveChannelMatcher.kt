/*
 * Picks the live channel whose name best matches a broadcast name. Both names are normalized to
 * lowercase letters and digits, and the query is expanded into variants. Each channel is scored by
 * its best-matching variant plus a quality bonus read from its raw name, and the highest score
 * wins.
 */
package com.belbenix.popplayer.data

import com.belbenix.popplayer.data.model.LiveStream
import java.text.Normalizer

object LiveChannelMatcher {

    fun findBest(channels: List<LiveStream>, broadcastName: String?): LiveStream? {
        val query = normalize(broadcastName) ?: return null
        if (query.length < 2) return null
        val variants = queryVariants(query)

        var best: Pair<LiveStream, Int>? = null
        for (ch in channels) {
            val cn = normalize(ch.name) ?: continue
            val score = score(variants, cn, ch.name.orEmpty()) ?: continue
            // Strict greater-than keeps the earlier channel when scores tie.
            if (best == null || score > best.second) best = ch to score
        }
        return best?.first
    }

    private fun score(queryVariants: List<String>, normalizedChannel: String, rawName: String): Int? {
        var best: Int? = null
        for (query in queryVariants) {
            val base = when {
                normalizedChannel == query -> 1000
                normalizedChannel.startsWith(query) -> 850
                normalizedChannel.contains(query) -> 700
                // Looser match that drops the query's last character, allowed only for queries of
                // four or more characters.
                query.length >= 4 && normalizedChannel.contains(query.dropLast(1)) -> 500
                else -> null
            } ?: continue
            // E.g. query "globo" against "Globo HD": "globohd" starts with it, giving 850 + 20 =
            // 870.
            val withQuality = base + qualityBonus(rawName)
            if (best == null || withQuality > best) best = withQuality
        }
        return best
    }

    private fun qualityBonus(rawName: String): Int {
        val n = rawName.lowercase()
        return when {
            "4k" in n || "uhd" in n -> 40
            "fhd" in n || "fullhd" in n || "1080" in n -> 30
            // Counts hd only as a standalone token, so "hdtv" gets the default 10.
            Regex("""(^|[^a-z])hd([^a-z]|$)""").containsMatchIn(n) -> 20
            "sd" in n -> 5
            else -> 10
        }
    }

    /** Variações comuns do nome de canal buscado. */
    private fun queryVariants(query: String): List<String> {
        // Insertion order keeps the full query first, and the set drops repeats.
        val out = linkedSetOf(query)
        for (q in listOf("hd", "sd", "fhd", "4k", "uhd", "ao vivo", "aovivo")) {
            val suffix = normalize(q) ?: continue
            // A tag is stripped only if at least three characters remain, e.g. "globohd" adds
            // "globo".
            if (query.endsWith(suffix) && query.length > suffix.length + 2) {
                out.add(query.removeSuffix(suffix))
            }
        }
        when {
            query.startsWith("sportv") || query.startsWith("sporttv") -> {
                out.add("sportv")
                out.add("sporttv")
                // Digits anywhere in the query are joined, so "sportv2hd" adds "sportv2" and
                // "sporttv2".
                val num = query.filter { it.isDigit() }
                if (num.isNotEmpty()) {
                    out.add("sportv$num")
                    out.add("sporttv$num")
                }
            }
            query.startsWith("premiere") || query.startsWith("premier") -> {
                out.add("premiere")
                val num = query.filter { it.isDigit() }
                if (num.isNotEmpty()) out.add("premiere$num")
            }
            query.startsWith("espn") -> {
                out.add("espn")
                val num = query.filter { it.isDigit() }
                if (num.isNotEmpty()) out.add("espn$num")
            }
        }
        return out.filter { it.length >= 2 }
    }

    fun normalize(value: String?): String? {
        if (value.isNullOrBlank()) return null
        // NFD splits accents into combining marks that are then removed, so "é" becomes "e"; null
        // is returned when no letters or digits remain.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()
            .replace("&", "e")
            .replace(Regex("[^a-z0-9]"), "")
            .ifBlank { null }
    }
}
