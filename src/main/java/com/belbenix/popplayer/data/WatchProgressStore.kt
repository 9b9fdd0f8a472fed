package com.belbenix.popplayer.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Position, duration and watched marks of movies, episodes and series, kept per profile.
 */
object WatchProgressStore {
    private const val PREFS_PREFIX = "watch_progress_"

    private lateinit var context: Context

    @Volatile
    private var prefs: SharedPreferences? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun bindProfile(id: String) {
        prefs = context.getSharedPreferences(PREFS_PREFIX + id, Context.MODE_PRIVATE)
    }

    fun movieKey(streamId: Int): String = "movie_$streamId"

    fun episodeKey(episodeId: String): String = "episode_$episodeId"

    fun seriesKey(seriesId: Int): String = "series_$seriesId"

    fun saveProgress(key: String, positionMs: Long, durationMs: Long) {
        prefs?.edit()?.putLong("$key.position", positionMs)?.putLong("$key.duration", durationMs)?.apply()
    }

    fun markWatched(key: String) {
        prefs?.edit()?.putBoolean("$key.watched", true)?.apply()
    }

    fun isWatched(key: String): Boolean = prefs?.getBoolean("$key.watched", false) == true

    /** Started and not yet watched to the end. */
    fun hasProgress(key: String): Boolean = savedPosition(key) > 0L && !isWatched(key)

    /** Where the player resumes: the saved position, or 0 once watched or never started. */
    fun resumePosition(key: String): Long = if (hasProgress(key)) savedPosition(key) else 0L

    private fun savedPosition(key: String): Long = prefs?.getLong("$key.position", 0L) ?: 0L

    /** Unbinds the profile; its marks stay for when it is picked again. */
    fun clear() {
        prefs = null
    }

    fun deleteProfileData(id: String) {
        context.deleteSharedPreferences(PREFS_PREFIX + id)
    }
}
