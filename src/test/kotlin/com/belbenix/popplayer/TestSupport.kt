package com.belbenix.popplayer

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belbenix.popplayer.data.ContentCache
import com.belbenix.popplayer.data.ContentStore
import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.data.ProfileStore
import com.belbenix.popplayer.data.SessionManager
import com.belbenix.popplayer.data.WatchProgressStore
import com.belbenix.popplayer.data.model.PanelConfigResponse
import com.belbenix.popplayer.data.model.PanelDns
import com.belbenix.popplayer.data.repository.PanelConfigRepository
import com.belbenix.popplayer.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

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

/** Stores started and the stub's panel config applied, as after a first start. */
fun panelReady() {
    initStores()
    runBlocking { PanelConfigRepository().fetchAndCache() }
}

/** [panelReady], and [user] signed in (a profile made and active). */
fun signedIn(user: String = "ana", pass: String = "1234") {
    panelReady()
    SessionManager.save(user, pass)
}

/** Runs [block] with the panel's address and every DNS dead, as when the servers are gone. */
fun <T> serversGone(block: () -> T): T {
    PanelConfigStore.applyRemote(PanelConfigResponse(ok = true, dns = listOf(PanelDns(url = DEAD))))
    System.setProperty("popplayer.panel.url", "$DEAD/")
    try {
        return block()
    } finally {
        Stub.server.pointAppHere()
    }
}

private const val DEAD = "http://127.0.0.1:9"

/** Shows [content] in a plain ComponentActivity, as a screen that AppNavigation calls. */
fun show(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    shadowOf(appContext.packageManager).addOrUpdateActivity(
        ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = appContext.packageName },
    )
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
}

/**
 * Waits for [condition] while running the main looper (where network results land) and moving
 * the compose clock on. Tests keep mainClock.autoAdvance off: a spinning progress indicator never
 * lets Compose go idle otherwise.
 */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 20_000L, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        mainClock.advanceTimeBy(100L)
        waitForIdle()
        Thread.sleep(20L)
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 20_000L) =
    waitFor(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
