/*
 * Drives the login screen against a local upload server whose tokens expire after 1.5 s. It covers
 * a successful sign-in and the signed-in view with its copyable RTMP address and logout. It also
 * covers failing sign-ins, saving a new server from the advanced settings, and the re-login that
 * follows a 401. Each test starts from TestApp.reset, a fresh server and a launched MainActivity
 * with its view model captured and the battery prompt dismissed. stop closes the activity before
 * stopping the server.
 */
package eu.elnotia.loguploader

import android.content.ClipboardManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import eu.elnotia.loguploader.TestApp.app
import eu.elnotia.loguploader.TestApp.fillLogin
import eu.elnotia.loguploader.TestApp.type
import eu.elnotia.loguploader.TestApp.waitForText
import eu.elnotia.loguploader.network.NetworkModule
import eu.elnotia.loguploader.service.LogUploadService
import eu.elnotia.loguploader.stubs.UploadServer
import eu.elnotia.loguploader.viewmodel.AppViewModel
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign in, the signed-in view and sign out, the server choice and the session expiry. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    // The screens' coroutines run on the main thread, as in the app (the test's own dispatcher would
    // resume them on the network's threads).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var server: UploadServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Captured from the running activity, so tests can call it directly.
     */
    private lateinit var vm: AppViewModel

    @Before fun start() {
        TestApp.reset()
        // Tokens live 1.5 s, so the expiry test can outwait them with short sleeps.
        server = TestApp.server(tmp.newFolder("server"), tokenLifetimeMs = 1_500)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = TestApp.viewModel(it) }
        // Every launch opens the battery prompt first, and it covers the login form.
        compose.onNodeWithText(app.getString(R.string.battery_opt_negative)).performClick()
    }

    @After fun stop() {
        scenario.close()
        server.stop()
    }

    private fun signIn(password: String = TestApp.account.password) {
        // Set on the view model rather than through the settings UI, so the sign-in goes to this
        // server.
        vm.updateCustomBaseUrl(server.url)
        compose.fillLogin(password)
        compose.onNodeWithText("Sign-In").performClick()
    }

    @Test
    fun signInStoresTokenAndOpensFolderScreen_thenAddressCardAndLogout() {
        signIn()
        compose.waitForText(app.getString(R.string.choose_folder))
        val token = TestApp.token()
        // The stored token is non-blank only after a successful sign-in.
        assertTrue(token.isNotBlank())

        // Back to the login screen, which now shows the RTMP address.
        compose.onNodeWithContentDescription(app.getString(R.string.change_credentials)).performClick()
        val address = "rtmp://acme.127.0.0.1:1935/live/${vm.installationId.value}/camara01"
        // Tapping the address copies it to the clipboard.
        compose.onNodeWithText(address).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text.toString())

        compose.onNodeWithContentDescription(app.getString(R.string.logout)).performClick()
        // The logout ends on the main thread: stored values cleared, notice posted, service stopped.
        TestApp.idleMainUntil { TestApp.notification(1004) != null }
        assertEquals("", TestApp.token())
        assertEquals(null, runBlocking { TestApp.prefs.getFolderUri() })
        // The upload service is stopped as part of logout.
        assertEquals(LogUploadService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val stopped = TestApp.notification(1004)!!
        assertEquals(app.getString(R.string.ntf_logs_stopped_text, app.getString(R.string.reason_manual)),
            stopped.extras.getString("android.text"))
        // The signed-in extras are gone from the login screen.
        compose.onNodeWithContentDescription(app.getString(R.string.logout)).assertDoesNotExist()
        compose.onNodeWithText(address).assertDoesNotExist()
    }

    @Test
    fun failedSignInsShowTheirMessagesAndStoreNoToken() {
        signIn(password = "wrong")
        // With a wrong password, the server's 401 is shown with its status prefix.
        compose.waitForText("Error 401:")
        assertEquals("", TestApp.token())

        server.stop()
        compose.onNodeWithText("Sign-In").performClick()
        // The same form against a stopped server gives the unknown-error message. Its argument is
        // left empty and the result trimmed to get the visible prefix.
        compose.waitForText(app.getString(R.string.error_unknown, "").trim())
        assertEquals("", TestApp.token())

        compose.type("Alias", "cam-1")
        // A hyphen in the alias fails validation: the message appears and the button is disabled.
        compose.onNodeWithText(app.getString(R.string.invalid_alias_message)).assertExists()
        compose.onNodeWithText("Sign-In").assertIsNotEnabled()
    }

    @Test
    fun savingANewServerLogsOutAndSignsInThere() {
        compose.fillLogin()
        // Opening the advanced settings shows a server dropdown.
        compose.onNodeWithText(app.getString(R.string.advanced_config)).performClick()
        // The dropdown offers the default server and a custom one.
        compose.onNodeWithText(app.getString(R.string.custom_server_option)).performClick()
        // The default option carries its URL in the label.
        val defaultOption = app.getString(R.string.default_server_option, "https://uploads.server.example/")
        compose.onNodeWithText(defaultOption).performClick()
        compose.onNodeWithText(app.getString(R.string.active_server_url, "https://uploads.server.example/")).assertExists()
        // Reopens the dropdown and switches back to custom, which shows the URL field.
        compose.onNodeWithText(defaultOption).performClick()
        compose.onNodeWithText(app.getString(R.string.custom_server_option)).performClick()

        compose.type(app.getString(R.string.server_url), server.url)
        compose.onNodeWithText(app.getString(R.string.active_server_url, server.url)).assertExists()
        // Saving a different server logs out and signs in there with the credentials already in
        // the form; the folder screen appearing shows the sign-in worked.
        compose.onNodeWithText(app.getString(R.string.save)).performClick()

        compose.waitForText(app.getString(R.string.choose_folder))
        // The new server is persisted as the custom base URL.
        assertEquals(server.url, runBlocking { TestApp.prefs.customBaseUrlFlow.first() })
        assertTrue(TestApp.token().isNotBlank())
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun expiredTokenSignsInAgain_orLogsOutWhenThatFails() {
        vm.updateCustomBaseUrl(server.url)
        compose.fillLogin()
        // Signs in directly through the view model, without the UI.
        assertTrue(TestApp.call { vm.tryLogin() })
        val first = TestApp.token()
        // Only created, not started, so its currentToken can be read below.
        val service = org.robolectric.Robolectric.buildService(LogUploadService::class.java).create().get()
        // Sleeps past the 1.5 s lifetime, so the first token has expired.
        Thread.sleep(1_600)

        // The 401 of an authenticated call tells the listeners; the view model signs in again.
        val api = NetworkModule.createAuthApi({ first }, server.url)
        assertEquals(401, TestApp.call { api.generatePresignedUrl("acme", "a.log") }.code())
        // The view model's re-login stores a new token; the main looper is run until it differs
        // from the first.
        TestApp.idleMainUntil { TestApp.token().let { it.isNotBlank() && it != first } }
        val second = TestApp.token()
        assertNotEquals(first, second)
        // The service reloads its token on the next 401.
        TestApp.call { api.generatePresignedUrl("acme", "a.log") }
        // Waits for the service's own copy to move off the first token.
        TestApp.idleMainUntil { service.currentToken.let { it.isNotBlank() && it != first } }

        // A relogin that fails (server gone) logs out.
        Thread.sleep(1_600)
        // The relogin runs on the main looper; the server is gone before it does.
        val expired = NetworkModule.createAuthApi({ second }, server.url)
        // Started on IO, so the request is in flight while the server is stopped.
        val answer = GlobalScope.async(Dispatchers.IO) { expired.generatePresignedUrl("acme", "a.log") }
        // Half a second gives the request time to get its 401 before the stop.
        Thread.sleep(500)
        server.stop()
        // Passes once the call has returned and the failed re-login has cleared the stored token.
        TestApp.idleMainUntil { answer.isCompleted && TestApp.token().isEmpty() }
        // The service was built with create only, so it is destroyed here by hand.
        service.onDestroy()
    }
}
