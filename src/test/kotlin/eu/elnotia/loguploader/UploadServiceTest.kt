package eu.elnotia.loguploader

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import eu.elnotia.loguploader.TestApp.app
import eu.elnotia.loguploader.TestApp.fillLogin
import eu.elnotia.loguploader.TestApp.idleMainUntil
import eu.elnotia.loguploader.TestApp.prefs
import eu.elnotia.loguploader.TestApp.waitForText
import eu.elnotia.loguploader.repository.AuthRepository
import eu.elnotia.loguploader.service.LogUploadService
import eu.elnotia.loguploader.stubs.FolderDocumentsProvider
import eu.elnotia.loguploader.stubs.UploadServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The upload service, from the picked folder to the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var server: UploadServer
    private lateinit var folder: File
    private var service: ServiceController<LogUploadService>? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private val oldTime = System.currentTimeMillis() - 30 * 60 * 1000L

    @Before fun start() {
        TestApp.reset()
        server = TestApp.server(tmp.newFolder("server"))
        folder = tmp.newFolder("logs")
    }

    @After fun stop() {
        scenario?.close()
        service?.destroy()
        server.stop()
    }

    private fun file(name: String, text: String, modified: Long = System.currentTimeMillis()) =
        File(folder, name).apply { writeText(text); setLastModified(modified) }

    private fun startService(intent: Intent? = null) =
        Robolectric.buildService(LogUploadService::class.java, intent).create().startCommand(0, 1).also { service = it }.get()

    /** Signed in, a folder picked with its grant, then the service started as Android would. */
    private fun startSignedIn(): LogUploadService {
        val tree = FolderDocumentsProvider.pick(folder).data!!
        TestApp.call {
            prefs.saveCustomBaseUrl(server.url)
            prefs.saveCredentials(TestApp.account.username, TestApp.account.password, "acme", "camara01", "1935")
            assertTrue(AuthRepository(app, prefs).tryLogin())
        }
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runBlocking { prefs.saveFolderUri(tree) }
        return startService()
    }

    private fun uploadedNames() = runBlocking { prefs.uploadedFilesFlow.first() }

    @Test
    fun pickedFolderIsWatchedAndItsLogsReachTheServer() {
        file("old.log", "old log\n".repeat(5000), oldTime)
        file("notes.txt", "notes\n", oldTime)
        file("data.bin", "binary", oldTime)

        val scenario = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
        compose.onNodeWithText(app.getString(R.string.battery_opt_negative)).performClick()
        scenario.onActivity { TestApp.viewModel(it).updateCustomBaseUrl(server.url) }
        compose.fillLogin()
        compose.onNodeWithText("Sign-In").performClick()
        compose.waitForText(app.getString(R.string.choose_folder))
        compose.onNodeWithText(app.getString(R.string.choose_folder)).performClick()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, FolderDocumentsProvider.pick(folder))
        }
        idleMainUntil { shadowOf(app).peekNextStartedService() != null }
        val started = startService(shadowOf(app).nextStartedService)
        assertNotNull(shadowOf(started).lastForegroundNotification)

        // Old files go whole through a presigned URL; the .bin file is left alone.
        idleMainUntil(20_000) { uploadedNames().containsAll(listOf("old.log", "notes.txt")) }
        assertEquals(File(folder, "old.log").readText(), server.uploadedFile("acme", "old.log").readText())
        assertEquals("notes\n", server.uploadedFile("acme", "notes.txt").readText())
        assertFalse(server.uploadedFile("acme", "data.bin").exists())
        assertFalse("data.bin" in uploadedNames())

        // A growing file is streamed in chunks as it grows.
        val live = file("live.log", "first line\n")
        val appId = runBlocking { prefs.getOrCreateInstallationId() }
        val streamed = server.chunkedFile("acme", appId, "live.log")
        idleMainUntil(15_000) { streamed.exists() && streamed.readText() == "first line\n" }
        live.appendText("second line\n")
        live.setLastModified(System.currentTimeMillis() + 1000)
        idleMainUntil(15_000) { streamed.readText() == "first line\nsecond line\n" }

        // A rotated (smaller) file is streamed again from byte 0, though its larger size was reported.
        TestApp.call { started.handleFileEvent("live.log", live.length()) }
        live.writeText("rotated\n")
        idleMainUntil(15_000) { streamed.readText().startsWith("rotated\n") }

        // A stopped uploader (another file came) still sends all it has read, one chunk at a time.
        // Moved in whole, so the uploader's first read takes all of it.
        val big = File(folder, "big.log").also { file("big.part", "0123456789abcdef".repeat(512 * 1024)).renameTo(it) }
        val bigStreamed = server.chunkedFile("acme", appId, "big.log")
        idleMainUntil(15_000) { bigStreamed.exists() }
        file("next.log", "next\n")
        TestApp.call { started.handleFileEvent("next.log") }
        idleMainUntil(30_000) { bigStreamed.length() == big.length() }
        assertEquals(big.readText(), bigStreamed.readText())
    }

    @Test
    fun aStoredServerEqualToTheInitialOneStillGetsItsApi() {
        runBlocking {
            prefs.saveToken("t")
            prefs.saveCustomBaseUrl("https://api.example/fleet-api/")
        }
        val started = startService()
        idleMainUntil { runCatching { started.authApiWithToken }.isSuccess }
    }

    @Test
    fun uploadedNamesAreSkippedAndAFailedPutIsQueuedAgain() {
        runBlocking { prefs.markFileAsUploaded("done.log") }
        file("done.log", "sent before", oldTime)
        file("retry.log", "retried", oldTime)
        // The server can't store retry.log until the folder in its way is gone.
        val blocker = server.uploadedFile("acme", "retry.log").apply { mkdirs() }
        startSignedIn()
        val error = app.getString(R.string.ntf_upload_title_error)
        idleMainUntil { TestApp.notification(1001)?.extras?.getString("android.title") == error }
        assertFalse("retry.log" in uploadedNames())
        blocker.delete()
        idleMainUntil(20_000) { "retry.log" in uploadedNames() }
        assertEquals("retried", server.uploadedFile("acme", "retry.log").readText())
        assertFalse(server.uploadedFile("acme", "done.log").exists())
    }

    @Test
    fun lostGrantOrRemovedTaskStopsTheService() {
        val tree = FolderDocumentsProvider.pick(folder).data!!
        runBlocking {
            prefs.saveToken("t")
            prefs.saveFolderUri(tree)
        }
        val lost = startService()
        idleMainUntil { shadowOf(lost).isStoppedBySelf }
        assertEquals("", runBlocking { prefs.getFolderUri() }.toString())
        assertEquals(app.getString(R.string.ntf_logs_stopped_text, app.getString(R.string.reason_permission_lost)),
            TestApp.notification(1004)!!.extras.getString("android.text"))

        val running = startSignedIn()
        running.onTaskRemoved(null)
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertEquals(app.getString(R.string.ntf_logs_stopped_text, app.getString(R.string.reason_swipe)),
            TestApp.notification(1004)!!.extras.getString("android.text"))
    }
}
