package com.belbenix.popplayer.data

import android.content.Context
import com.google.gson.Gson
import java.io.File

/**
 * The last synced catalogue on disk, one file per profile, so that a later start opens it without
 * a full sync.
 */
object ContentCache {
    private val gson = Gson()
    private lateinit var dir: File

    @Volatile
    private var profileId: String? = null

    fun initialize(context: Context) {
        dir = File(context.applicationContext.filesDir, "content_cache").apply { mkdirs() }
    }

    fun bindProfile(id: String) {
        profileId = id
    }

    /** The bound profile's snapshot, or null when nothing is bound, saved or readable. */
    fun load(): ContentSnapshot? {
        val file = file(profileId ?: return null)
        if (!file.exists()) return null
        return runCatching { gson.fromJson(file.readText(), ContentSnapshot::class.java) }.getOrNull()
    }

    fun save(snapshot: ContentSnapshot) {
        val file = file(profileId ?: return)
        file.writeText(gson.toJson(snapshot))
    }

    /** Unbinds the profile; its saved file stays for when it is picked again. */
    fun clear() {
        profileId = null
    }

    fun deleteProfileData(id: String) {
        file(id).delete()
    }

    private fun file(id: String) = File(dir, "$id.json")
}
