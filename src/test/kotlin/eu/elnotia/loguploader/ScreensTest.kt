/*
 * Covers the screens reached after start. These are the battery prompt shown after launch, the log
 * folder screen with its detected-folder dialog and file list, and the start-up clearing of a
 * stored folder whose grant is gone. The media folder picker is covered too. Most tests launch
 * MainActivity, dismiss the prompt, point the view model at a local upload server and sign in.
 * They then answer the system picker with a tree URI from the test documents provider over a
 * temporary folder.
 */
package eu.elnotia.loguploader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import eu.elnotia.loguploader.TestApp.app
import eu.elnotia.loguploader.TestApp.fillLogin
import eu.elnotia.loguploader.TestApp.idleMainUntil
import eu.elnotia.loguploader.TestApp.prefs
import eu.elnotia.loguploader.TestApp.waitForText
import eu.elnotia.loguploader.stubs.FolderDocumentsProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The battery prompt, the log folder screen and the media folder screen. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Effects run on the main dispatcher, so the screens' coroutines resume on the main looper
     * that Robolectric drives.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Set by launch and closed by stop, so every test must launch once; closing throws if it was
     * never set.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun start() = TestApp.reset()

    @After fun stop() = scenario.close()

    private fun text(id: Int) = app.getString(id)

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The prompt covers the screen after launch, so it is dismissed before any other click.
     */
    private fun dismissBattery() = compose.onNodeWithText(text(R.string.battery_opt_negative)).performClick()

    /** Signs in against the server stand-in, which opens the folder screen. */
    private fun openFolderScreen() {
        val server = TestApp.server(tmp.newFolder("server"))
        launch()
        dismissBattery()
        // Points the app at the local server before the login form is sent.
        scenario.onActivity { TestApp.viewModel(it).updateCustomBaseUrl(server.url) }
        compose.fillLogin()
        compose.onNodeWithText("Sign-In").performClick()
        // Waiting for the folder screen's path label means the navigation after sign-in has
        // finished.
        compose.waitForText(text(R.string.actual_path))
    }

    @Test
    fun batteryPromptOpensTheSystemScreenAndHides() {
        launch()
        for (id in listOf(R.string.battery_opt_title, R.string.battery_opt_message, R.string.battery_opt_negative)) {
            compose.onNodeWithText(text(id)).assertIsDisplayed()
        }
        // The positive button must open the system setting for this package and close the prompt.
        compose.onNodeWithText(text(R.string.battery_opt_positive)).performClick()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
            // The package URI carries the application id, the same as BuildConfig.APP_ID.
            assertEquals(Uri.parse("package:eu.elnotia.loguploader"), started.data)
        }
        compose.onNodeWithText(text(R.string.battery_opt_title)).assertDoesNotExist()
    }

    @Test
    fun pickedFolderListsLogsNewestFirst_withoutAPromptWhenNoKnownFolder() {
        val folder = tmp.newFolder("logs")
        val now = System.currentTimeMillis()
        File(folder, "older.log").apply { writeText("1"); setLastModified(now - 60_000) }
        File(folder, "newer.txt").apply { writeText("2"); setLastModified(now) }
        // A .png must not be listed; only log and text files are.
        File(folder, "image.png").writeText("3")
        // Marked before launch, so the view model's uploaded set is expected to hold the name once
        // the screen is up.
        runBlocking { prefs.markFileAsUploaded("older.log") }
        openFolderScreen()
        // No known default folder exists in this test, so no detected-folder dialog appears.
        compose.onNodeWithText(text(R.string.folder_detected_title)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.choose_folder)).performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            // Answers the picker's pending request as the system would, with the tree URI of the
            // temporary folder.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, FolderDocumentsProvider.pick(folder))
        }
        compose.waitForText("older.log")
        compose.onNodeWithText(text(R.string.change_folder)).assertIsDisplayed()
        val newer = compose.onNodeWithText("newer.txt").fetchSemanticsNode().boundsInRoot.top
        val older = compose.onNodeWithText("older.log").fetchSemanticsNode().boundsInRoot.top
        // Rows are newest first: newer.txt was modified a minute after older.log, so its row sits
        // higher.
        assertTrue(newer < older)
        compose.onNodeWithText("image.png").assertDoesNotExist()
        scenario.onActivity { assertTrue("older.log" in TestApp.viewModel(it).uploadedFiles.value) }
        // The picked tree's grant must be persisted with the content resolver.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == FolderDocumentsProvider.pick(folder).data })
    }

    @Test
    fun detectedDefaultFolderIsOfferedAndOpensThePicker() {
        // Creating this folder under external storage is what makes the screen offer it as a
        // detected default.
        val known = File(Environment.getExternalStorageDirectory(), "DJI/dji.go.v4/FlightRecord").apply { mkdirs() }
        openFolderScreen()
        compose.onNodeWithText(text(R.string.folder_detected_title)).assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.folder_detected_message, known.absolutePath)).assertIsDisplayed()
        // Accepting the offer still goes through the system tree picker rather than using the path
        // directly.
        compose.onNodeWithText(text(R.string.select_button)).performClick()
        scenario.onActivity {
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(it).nextStartedActivityForResult.intent.action)
        }
    }

    @Test
    fun storedFolderWithoutItsGrantIsClearedAtStart() {
        // Saved with no persisted grant for the URI.
        runBlocking { prefs.saveFolderUri(FolderDocumentsProvider.pick(tmp.newFolder("gone")).data!!) }
        launch()
        // At start the stored folder is replaced by Uri.EMPTY, not null, when its grant is
        // missing.
        idleMainUntil { runBlocking { prefs.getFolderUri() } == Uri.EMPTY }
    }

    @Test
    fun mediaFolderPickedThroughRequest2001IsListed() {
        val media = tmp.newFolder("media")
        listOf("photo.jpg", "shot.PNG", "clip.mp4", "notes.txt").forEach { File(media, it).writeText("x") }
        openFolderScreen()
        // The media entry is found by fixed content-description and menu texts, not by resources.
        compose.onNodeWithContentDescription("Carpeta de medios").performClick()
        compose.onNodeWithText("Seleccionar carpeta de medios").performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            // The media picker is started with request code 2001, and the result below is
            // delivered under that code.
            assertEquals(2001, picker.requestCode)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, FolderDocumentsProvider.pick(media))
        }
        compose.waitForText("clip.mp4")
        // The screen shows the picked folder's name, media here.
        compose.onNodeWithText("Carpeta seleccionada: media").assertIsDisplayed()
        compose.onNodeWithText("photo.jpg").assertIsDisplayed()
        compose.onNodeWithText("shot.PNG").assertIsDisplayed()
        // Images and videos are listed whatever the case of the extension (shot.PNG); text files
        // are not.
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
    }
}
