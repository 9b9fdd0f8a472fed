/*
 * Holds the current username and password in memory and mirrors them into their own preferences
 * file. Stream URLs read these values on each call. save goes through ProfileStore, which calls
 * back into saveCredentialsOnly when it activates the profile. The ProfileStore migration reads
 * hasSession.
 */
package com.belbenix.popplayer.data

import android.content.Context
import android.content.SharedPreferences

object SessionManager {
    private const val PREFS_NAME = "xtream_session"
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "password"

    private lateinit var preferences: SharedPreferences

    var username: String = ""
        private set
    var password: String = ""
        private set

    /**
     * Both values must be non-blank; a username alone is no session.
     */
    val hasSession: Boolean
        get() = username.isNotBlank() && password.isNotBlank()

    fun initialize(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        username = preferences.getString(KEY_USERNAME, "").orEmpty()
        password = preferences.getString(KEY_PASSWORD, "").orEmpty()
    }

    /** Salva credenciais e cria/atualiza o perfil. */
    fun save(user: String, pass: String) {
        // Needs ProfileStore initialized as well, since that is where the values are written.
        ProfileStore.upsertAndActivate(user, pass)
    }

    /** Atualiza credenciais da sessão atual (usado pelo ProfileStore). */
    fun saveCredentialsOnly(user: String, pass: String) {
        // Throws IllegalStateException if initialize was not called first.
        check(::preferences.isInitialized) { "SessionManager não inicializado." }
        username = user
        password = pass
        preferences.edit()
            .putString(KEY_USERNAME, user)
            .putString(KEY_PASSWORD, pass)
            .apply()
    }

    fun clearCredentialsOnly() {
        username = ""
        password = ""
        if (::preferences.isInitialized) {
            // Clears every key in this preferences file; if initialize never ran, only the memory
            // copy is reset.
            preferences.edit().clear().apply()
        }
    }

    /**
     * ProfileStore.deactivateSession clears credentials and ContentStore again and removes the
     * active id; the saved profiles remain.
     */
    fun clear() {
        clearCredentialsOnly()
        ContentCache.clear()
        WatchProgressStore.clear()
        ContentStore.clear()
        ProfileStore.deactivateSession()
    }
}
