package com.belbenix.popplayer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.belbenix.popplayer.data.ContentCache
import com.belbenix.popplayer.data.ContentStore
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.data.ProfileStore
import com.belbenix.popplayer.data.SessionManager
import com.belbenix.popplayer.data.WatchProgressStore
import com.belbenix.popplayer.data.repository.PanelConfigRepository
import com.belbenix.popplayer.stubs.StubServer
import kotlinx.coroutines.runBlocking

/** One stub server for the test JVM, with the app's panel and TMDB pointed at it. */
object Stub {
    val server: StubServer by lazy { StubServer().start().pointAppHere() }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The app's stores are Kotlin objects that outlive a Robolectric test, while the preferences and
 * files behind them are new each test: start them again as MainActivity does.
 */
fun initStores() {
    Stub.server
    ContentStore.clear()
    ContentCache.clear()
    WatchProgressStore.clear()
    SessionManager.initialize(appContext)
    ContentCache.initialize(appContext)
    WatchProgressStore.initialize(appContext)
    ProfileStore.initialize(appContext)
    PanelConfigStore.initialize(appContext)
}

/** Stores started, the stub's panel config applied, and [user] signed in (a profile made and active). */
fun signedIn(user: String = "ana", pass: String = "1234") {
    initStores()
    runBlocking { PanelConfigRepository().fetchAndCache() }
    SessionManager.save(user, pass)
}
