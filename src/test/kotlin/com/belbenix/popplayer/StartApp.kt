package com.belbenix.popplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import com.belbenix.popplayer.data.PanelConfigStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of README.md: MainActivity under Robolectric (the app's host here) against
 * the stub servers; prints the texts of the first screen and saves a screenshot of it to
 * target/screenshots/start.png. Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartApp : AppUiTest() {
    @Test
    fun start() {
        Stub.server
        launchApp().onActivity { activity ->
            // MainActivity starts the stores and fetches the panel's config itself.
            rule.waitFor { PanelConfigStore.appName == "PopPlayer Stub" }
            rule.waitForText("ENTRAR")
            val texts = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            println("First screen: " + texts.joinToString(" | "))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }.outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Screenshot: target/screenshots/start.png")
        }
    }
}
