package com.belbenix.popplayer

import android.content.Context
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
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
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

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

private val launched = mutableListOf<ActivityScenario<*>>()

/** Closes the activities a test started when it ends; left open, they take the next test's Back. */
class LaunchedApps : ExternalResource() {
    override fun after() {
        launched.forEach { it.close() }
        launched.clear()
    }
}

/** Starts the app as the launcher does. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

/**
 * A test through the app's screens: activities it starts are closed at its end, and the compose
 * clock only moves in [waitFor].
 */
abstract class AppUiTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val apps = LaunchedApps()

    @Before
    fun clock() {
        rule.mainClock.autoAdvance = false
    }
}

/** A test of the app started from a saved session, on a TV screen, once its home shows. */
@Config(qualifiers = "w1280dp-h720dp-land-television")
abstract class SignedInAppTest : AppUiTest() {
    lateinit var app: ActivityScenario<MainActivity>

    @Before
    fun home() {
        signedIn()
        app = launchApp()
        rule.waitForText("Destaques")
    }

    /** Clicks the first node showing [text] once there is one. */
    fun click(text: String) {
        rule.waitForText(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    /** A section of the bar, shown once [marker] is there. */
    fun open(section: String, marker: String) {
        rule.onAllNodesWithText(section).onFirst().performClick()
        rule.waitForText(marker)
    }

    fun gone(text: String) = rule.waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    fun back() = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** The address the shown player plays now. */
    fun playing(): String? = app.player()?.currentMediaItem?.localConfiguration?.uri?.toString()
}

/** The player of the PlayerView that the activity shows, if any. */
fun ActivityScenario<out Activity>.player(): Player? {
    var player: Player? = null
    onActivity { activity ->
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        player = find(activity.window.decorView)?.player
    }
    return player
}

/** Shows [content] in a plain ComponentActivity, as a screen that AppNavigation calls. */
fun show(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    shadowOf(appContext.packageManager).addOrUpdateActivity(
        ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = appContext.packageName },
    )
    return ActivityScenario.launch(ComponentActivity::class.java).also { launched += it }.onActivity { it.setContent(content = content) }
}

/**
 * Waits for [condition] while moving the compose clock and Robolectric's clock on (the player's
 * threads wait on the latter) and running the main looper, where network results land. Tests
 * keep mainClock.autoAdvance off (AppUiTest): a spinning progress indicator never lets Compose
 * go idle otherwise.
 */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 20_000L, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        mainClock.advanceTimeBy(100L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250L))
        waitForIdle()
        Thread.sleep(20L)
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 20_000L) =
    waitFor(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
