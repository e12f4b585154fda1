/*
 * A runner to look at rather than a check: it asserts nothing and only leaves an image file and
 * one printed line of texts. It goes from the splash's delayed hand-over to a scenario on the
 * started activity, and from there to the screen capture.
 */
package eu.elnotia.loguploader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host, Robolectric, as Android would: the launcher SplashActivity, its
 * 1.5 s delay, then the MainActivity it starts. The main screen is drawn to target/start/main.png
 * and its visible texts are printed. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The rule creates no activity of its own and attaches to the one ActivityScenario launches,
     * so its node queries see MainActivity's Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the paused main looper's clock by the splash delay, so the splash's delayed
        // start of the next activity runs and can be captured below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val main = shadowOf(splash).nextStartedActivity
        // Launching the captured intent keeps whatever the splash put into it.
        ActivityScenario.launch<MainActivity>(main).onActivity { activity ->
            compose.waitForIdle()
            val root = activity.window.decorView
            // Sized from the decor view after layout. Filling it with white first makes areas the
            // views leave transparent come out white.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            root.draw(Canvas(bitmap))
            // The parent folders are created as needed.
            val out = File("target/start/main.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Main screen drawn to ${out.absolutePath}")
        }
        // Matches every node and reads the unmerged tree, so each text keeps its own node. Static
        // texts and edit-field contents are both collected, and blank ones are dropped.
        val texts = compose.onAllNodes(SemanticsMatcher("has text") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }
            }
            .filter { it.isNotBlank() }
        println("Visible texts: " + texts.joinToString(" | "))
    }
}
