package eu.elnotia.loguploader

import android.provider.DocumentsContract
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import eu.elnotia.loguploader.TestApp.app
import eu.elnotia.loguploader.TestApp.prefs
import eu.elnotia.loguploader.network.NetworkModule
import eu.elnotia.loguploader.repository.AuthRepository
import eu.elnotia.loguploader.stubs.FolderDocumentsProvider
import eu.elnotia.loguploader.uploader.work.UploadWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The upload worker PUTs one file to a presigned URL of the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun run(vararg input: Pair<String, Any>) =
        runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).setInputData(workDataOf(*input)).build().doWork() }

    @Test
    fun putsTheFileWithProgress_retriesAFailedPut_failsWithoutInput() {
        TestApp.reset()
        val server = TestApp.server(tmp.newFolder("server"))
        val folder = tmp.newFolder("logs")
        File(folder, "w.log").writeText("worker upload\n".repeat(3000))
        val fileUri = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.pick(folder).data!!, "root/w.log")
        val putUrl = TestApp.call {
            prefs.saveCustomBaseUrl(server.url)
            prefs.saveCredentials("ana", "secret", "acme", "camara01", "1935")
            AuthRepository(app, prefs).tryLogin()
            NetworkModule.createAuthApi({ runBlocking { prefs.getToken() } }, server.url)
                .generatePresignedUrl("acme", "w.log").body()!!.url
        }
        val input = arrayOf("fileUri" to fileUri.toString(), "putUrl" to putUrl, "fileName" to "w.log")

        assertEquals(Result.success(), run(*input))
        assertEquals(File(folder, "w.log").readText(), server.uploadedFile("acme", "w.log").readText())
        assertEquals("100% · w.log", TestApp.notification(1001)!!.extras.getString("android.text"))

        // The last of a batch shows the batch result, then clears the batch notification.
        assertEquals(Result.success(), run(*input, "isLastInBatch" to true))
        assertNull(TestApp.notification(1001))

        assertEquals(Result.retry(), run("fileUri" to fileUri.toString(), "putUrl" to putUrl.replace("signature=", "signature=0")))
        assertEquals(app.getString(R.string.ntf_upload_title_error), TestApp.notification(1001)!!.extras.getString("android.title"))

        assertEquals(Result.failure(), run("fileUri" to fileUri.toString()))
        server.stop()
    }
}
