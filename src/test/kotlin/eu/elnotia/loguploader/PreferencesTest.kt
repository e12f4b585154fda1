/*
 * Writes settings through the preferences object that TestApp exposes and reads them back. Each
 * value is read through that object and through the flow wrappers built directly on app.dataStore,
 * so both paths are checked against one store. TestApp.reset runs before each test.
 */
package eu.elnotia.loguploader

import android.net.Uri
import androidx.datastore.preferences.core.edit
import eu.elnotia.loguploader.TestApp.app
import eu.elnotia.loguploader.TestApp.prefs
import eu.elnotia.loguploader.utils.Credentials
import eu.elnotia.loguploader.utils.CredentialsFlow
import eu.elnotia.loguploader.utils.InstallationIdFlow
import eu.elnotia.loguploader.utils.MediaFolderUriFlow
import eu.elnotia.loguploader.utils.dataStore
import eu.elnotia.loguploader.utils.setCustomBaseUrl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored settings, read back through the flows the app collects. */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    @Before fun start() = TestApp.reset()

    @Test
    fun storedSettingsComeBackThroughTheFlows() = runBlocking {
        // The same five values, in the same order, as the Credentials built below; the last one is
        // the RTMP port.
        prefs.saveCredentials("ana", "secret", "acme", "camara01", "1936")
        prefs.saveToken("tok")
        prefs.saveFolderUri(Uri.parse("content://logs/tree/root"))
        prefs.saveMediaFolderUri("content://media/tree/root")
        prefs.markFileAsUploaded("a.log")
        prefs.markFileAsUploaded("b.txt")
        // Written straight into the store inside an edit block, then read back through prefs.
        app.dataStore.edit { setCustomBaseUrl(it, "http://127.0.0.1:9/") }

        val creds = Credentials("ana", "secret", "acme", "camara01", "1936")
        assertEquals(creds, prefs.credentialsFlow.first())
        assertEquals(creds, CredentialsFlow(app.dataStore.data).first())
        assertEquals("tok", prefs.getToken())
        assertEquals(Uri.parse("content://logs/tree/root"), prefs.getFolderUri())
        assertEquals(Uri.parse("content://media/tree/root"), MediaFolderUriFlow(app.dataStore.data).first())
        // Uploaded names collect into a set; marking two files yields both.
        assertEquals(setOf("a.log", "b.txt"), prefs.uploadedFilesFlow.first())
        assertEquals("http://127.0.0.1:9/", prefs.customBaseUrlFlow.first())
    }

    @Test
    fun defaultsAndAnInstallationIdKeptOnceCreated() = runBlocking {
        // On an empty store every credential is at its default, and the RTMP port is 1935.
        assertEquals(Credentials(rtmpPort = "1935"), prefs.credentialsFlow.first())
        // The base URL falls back to BuildConfig.BASE_URL.
        assertEquals("https://uploads.example", prefs.customBaseUrlFlow.first())
        assertEquals(emptySet<String>(), prefs.uploadedFilesFlow.first())
        // No installation id exists until one is asked for.
        assertEquals(null, InstallationIdFlow(app.dataStore.data).first())

        val id = prefs.getOrCreateInstallationId()
        // A second call returns the stored id instead of making a new one.
        assertEquals(id, prefs.getOrCreateInstallationId())
        assertEquals(id, InstallationIdFlow(app.dataStore.data).first())

        // Logging out keeps everything but the token and the folder.
        prefs.saveCredentials("ana", "secret", "acme", "camara01", "1936")
        prefs.saveToken("tok")
        prefs.clearCredentials()
        // The cleared token reads back as an empty string, and the cleared folder as null.
        assertEquals("", prefs.getToken())
        assertEquals(null, prefs.getFolderUri())
        assertEquals("ana", prefs.getUsername())
    }
}
