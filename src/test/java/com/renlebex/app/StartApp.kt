/*
 * Launches the app end to end under Robolectric with native graphics, so the screen is drawn into
 * real pixels. Both stub servers start on their default ports and are stopped in the finally block
 * even if a step throws. SplashActivity is launched, and the test waits up to 30 s for it to start
 * another activity. That intent is then launched as MainActivity, its texts are collected and
 * printed, and its window is drawn into a bitmap that is saved as a PNG.
 */
package com.renlebex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renlebex.app.ui.SplashActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.AccountServer
import stubserver.MeshServer
import java.io.File

/**
 * Starts the app in its host, Robolectric (README's start command; not part of the test suite):
 * the stub servers on their default ports, SplashActivity, then the MainActivity it opens, whose
 * texts are printed and whose screen is kept in target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Unlike MainActivityTest, this never sets APIClient.baseUrl, so the servers listen on
        // their fixed default ports.
        val mesh = MeshServer().also { it.start(MeshServer.DEFAULT_PORT) }
        val account = AccountServer().also { it.start(AccountServer.DEFAULT_PORT) }
        try {
            ActivityScenario.launch(SplashActivity::class.java)
            val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            // Robolectric records the intents of started activities instead of launching them, so
            // the test polls for the splash's intent and launches it itself.
            var next = app.nextStartedActivity
            val end = System.currentTimeMillis() + 30_000
            while (next == null && System.currentTimeMillis() < end) {
                // idle() runs pending main-looper tasks, and the short sleep gives background work
                // time. The loop ends at the first started intent or after 30 s.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
                next = app.nextStartedActivity
            }
            println("SplashActivity opened: ${next?.component?.className}")
            ActivityScenario.launch<MainActivity>(next).onActivity { activity ->
                compose.waitForIdle()
                // The matcher accepts every node, and the unmerged tree gives each Text node
                // separately. flatMap is needed because the Text property holds a list, and
                // distinct() drops repeats.
                val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                    .fetchSemanticsNodes()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                    .map { it.text }
                println("On the screen:")
                texts.distinct().forEach { println("  $it") }
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size. The quality argument of 100 has
                // no effect for lossless PNG.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The relative path is resolved against the working directory the test runs in.
                val file = File("target/app-start.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        } finally {
            mesh.stop()
            account.stop()
        }
    }
}
