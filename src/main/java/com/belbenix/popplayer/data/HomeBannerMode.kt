/*
 * Maps raw text to a banner mode: only "manual", in any case, gives MANUAL, and anything else,
 * null included, gives TMDB.
 */
package com.belbenix.popplayer.data

enum class HomeBannerMode {
    TMDB,
    MANUAL,
    ;

    companion object {
        fun from(raw: String?): HomeBannerMode =
            if (raw.equals("manual", ignoreCase = true)) MANUAL else TMDB
    }
}
