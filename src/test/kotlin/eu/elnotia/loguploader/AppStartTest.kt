/*
 * Checks a cold start end to end. It checks the application's setup (two notification channels and
 * a file logging tree), then the splash, whose logo is shown before it hands over to MainActivity
 * and finishes. Last, MainActivity must ask for the notification permission and show the login
 * title.
 */
package eu.elnotia.loguploader

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.widget.ImageView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.elnotia.loguploader.utils.FileLoggingTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun splashThenMainShowsLoginScreen() {
        val app = ApplicationProvider.getApplicationContext<LogUploaderApplication>()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // These ids must match the channels the app posts under; a missing channel makes
        // getNotificationChannel return null.
        assertNotNull(nm.getNotificationChannel("sync_channel"))
        assertNotNull(nm.getNotificationChannel("alerts_channel"))
        assertTrue(Timber.forest().any { it is FileLoggingTree })

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(splash.findViewById<ImageView>(R.id.logoImageView)!!.drawable)
        // 1600 ms, a margin past the splash delay, lets the delayed start run on the paused main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // use closes the scenario at the end, so the activity does not outlive the test.
        ActivityScenario.launch<MainActivity>(next).use { scenario ->
            scenario.onActivity { main ->
                assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(main).lastRequestedPermission.requestedPermissions)
            }
            compose.onNodeWithText(app.getString(R.string.login_title)).assertIsDisplayed()
        }
    }
}
