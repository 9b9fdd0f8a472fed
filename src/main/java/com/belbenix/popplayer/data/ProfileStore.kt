/*
 * Keeps the saved logins as a JSON list in SharedPreferences, exposes them as Compose state, and
 * tracks which one is active. Activating a profile binds ContentCache and WatchProgressStore to
 * its id and copies its credentials into SessionManager, whose values the stream URLs are built
 * from. initialize must run before any other call because prefs is lateinit, and SessionManager
 * should be initialized first so the migration can see an old session. Every change replaces the
 * profiles list with a new one, and persist then writes both the list and the active id.
 */
package com.belbenix.popplayer.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object ProfileStore {
    private const val PREFS = "user_profiles"
    private const val KEY_LIST = "profiles_json"
    private const val KEY_ACTIVE = "active_id"

    /**
     * Avatar palette; a profile's colorIndex picks from it modulo its size.
     */
    val avatarColors = listOf(
        Color(0xFF1E90FF),
        Color(0xFFE5A00D),
        Color(0xFFE03131),
        Color(0xFF3DDC84),
        Color(0xFF5424F5),
        Color(0xFFFF7A18),
        Color(0xFF2EC4B6),
        Color(0xFFFF4D6D)
    )

    private val gson = Gson()
    private lateinit var prefs: SharedPreferences

    /**
     * Backed by mutableStateOf, so it is always reassigned, never mutated in place; assignment is
     * what notifies Compose.
     */
    var profiles: List<UserProfile> by mutableStateOf(emptyList())
        private set
    var activeProfileId: String? by mutableStateOf(null)
        private set

    /**
     * Null when no id is active or the stored id matches no profile.
     */
    val activeProfile: UserProfile?
        get() = profiles.firstOrNull { it.id == activeProfileId }

    val hasProfiles: Boolean get() = profiles.isNotEmpty()

    fun initialize(context: Context) {
        val appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        profiles = loadList()
        // May name a profile that no longer exists; activeProfile is then null and nothing is
        // bound below.
        activeProfileId = prefs.getString(KEY_ACTIVE, null)

        // Migra a sessão antiga para um perfil.
        if (profiles.isEmpty() && SessionManager.hasSession) {
            val migrated = UserProfile(
                id = UUID.randomUUID().toString(),
                username = SessionManager.username,
                password = SessionManager.password,
                colorIndex = 0
            )
            // The migrated session becomes the only profile and the active one.
            profiles = listOf(migrated)
            activeProfileId = migrated.id
            persist()
        }

        // Binds the stores only; SessionManager keeps the credentials it loaded itself.
        activeProfile?.let { bindRuntime(it) }
    }

    fun upsertAndActivate(username: String, password: String): UserProfile {
        // Matching ignores case, so "Bob" updates an existing "bob" and keeps its id, color,
        // creation time and original spelling.
        val existing = profiles.firstOrNull { it.username.equals(username, ignoreCase = true) }
        val profile = if (existing != null) {
            existing.copy(password = password)
        } else {
            UserProfile(
                id = UUID.randomUUID().toString(),
                username = username.trim(),
                password = password,
                colorIndex = profiles.size % avatarColors.size
            )
        }
        profiles = if (existing != null) {
            // map keeps the updated profile at its old position in the list.
            profiles.map { if (it.id == profile.id) profile else it }
        } else {
            profiles + profile
        }
        // activate's persist is what saves the list built above.
        activate(profile.id, persistSession = true)
        return profile
    }

    fun activate(profileId: String, persistSession: Boolean = true): Boolean {
        // An unknown id changes nothing and returns false.
        val profile = profiles.firstOrNull { it.id == profileId } ?: return false
        activeProfileId = profile.id
        prefs.edit().putString(KEY_ACTIVE, profile.id).apply()
        bindRuntime(profile)
        if (persistSession) {
            SessionManager.saveCredentialsOnly(
                user = profile.username,
                pass = profile.password
            )
        }
        // Saves the whole list as well, which is how callers that changed profiles get it stored.
        persist()
        return true
    }

    /**
     * Ends the session but keeps every saved profile.
     */
    fun deactivateSession() {
        activeProfileId = null
        prefs.edit().remove(KEY_ACTIVE).apply()
        SessionManager.clearCredentialsOnly()
        ContentStore.clear()
    }

    /** Remove o perfil e os dados dele; se era o ativo, ativa o próximo ou encerra a sessão. */
    fun deleteProfile(profileId: String) {
        val wasActive = activeProfileId == profileId
        profiles = profiles.filter { it.id != profileId }
        // Per-profile data is dropped before a successor is chosen, whether or not the profile was
        // active.
        ContentCache.deleteProfileData(profileId)
        WatchProgressStore.deleteProfileData(profileId)
        if (wasActive) {
            val next = profiles.firstOrNull()
            if (next != null) {
                // The successor is simply the first remaining entry in list order.
                activate(next.id, persistSession = true)
            } else {
                deactivateSession()
                ContentCache.clear()
                WatchProgressStore.clear()
            }
        }
        // Runs even when the deleted profile was not active, so the shorter list is stored.
        persist()
    }

    /**
     * floorMod keeps any stored index in range: -1 gives 7 and 10 gives 2 with 8 colors.
     */
    fun colorFor(profile: UserProfile): Color =
        avatarColors[profile.colorIndex.floorMod(avatarColors.size)]

    private fun bindRuntime(profile: UserProfile) {
        ContentCache.bindProfile(profile.id)
        WatchProgressStore.bindProfile(profile.id)
    }

    private fun persist() {
        // A null activeProfileId passed to putString removes the key instead of storing a value.
        prefs.edit()
            .putString(KEY_LIST, gson.toJson(profiles))
            .putString(KEY_ACTIVE, activeProfileId)
            .apply()
    }

    private fun loadList(): List<UserProfile> {
        // A missing key, malformed JSON or a JSON null all yield an empty list.
        val json = prefs.getString(KEY_LIST, null) ?: return emptyList()
        val type = object : TypeToken<List<UserProfile>>() {}.type
        return runCatching {
            gson.fromJson<List<UserProfile>>(json, type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Unlike %, the result is never negative for positive m: (-1).floorMod(8) is ((-1) + 8) % 8 =
     * 7.
     */
    private fun Int.floorMod(m: Int): Int = ((this % m) + m) % m
}
