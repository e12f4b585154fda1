package eu.elnotia.loguploader

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import eu.elnotia.loguploader.stubs.UploadServer
import eu.elnotia.loguploader.utils.PreferencesManager
import eu.elnotia.loguploader.utils.dataStore
import eu.elnotia.loguploader.viewmodel.AppViewModel
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** What the tests share: the app, its stored settings, the server stand-in and the screens' fields. */
object TestApp {
    val account = UploadServer.Account("ana", "secret", "acme")

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = PreferencesManager(app)

    /** The data store outlives a test's application, so each test starts from empty settings. */
    fun reset() {
        runBlocking { app.dataStore.edit { it.clear() } }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun server(storage: File, tokenLifetimeMs: Long = 60_000) =
        UploadServer(listOf(account), storage, tokenLifetimeMs).start()

    fun viewModel(activity: ComponentActivity) =
        ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[AppViewModel::class.java]

    fun token() = runBlocking { prefs.getToken() }

    fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(id)

    fun idleMainUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs a suspending call off the main thread, whose looper it keeps turning (Retrofit answers there). */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    fun <T> call(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        idleMainUntil { result.isCompleted }
        return result.getCompleted()
    }

    fun ComposeTestRule.type(label: String, text: String) =
        onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    fun ComposeTestRule.fillLogin(password: String = account.password, alias: String = "camara01") {
        // The fields are loaded once from the store (the port's default shows it); typing goes after.
        waitUntil(10_000) { onAllNodes(hasText("1935")).fetchSemanticsNodes().isNotEmpty() }
        type("User", account.username)
        type("Password", password)
        type("Tenant", account.tenant)
        type("Alias", alias)
        // Sign-in reads the stored fields, which are saved in the order typed.
        idleMainUntil { runBlocking { prefs.getAlias() } == alias }
        // Sign-in also waits for the installation id, which the view model reads from the store.
        waitUntil(10_000) { onAllNodes(hasText("Sign-In") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) {
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
}
