/*
 * A single Compose activity. onCreate logs the build configuration, installs LogUploaderApp as
 * content, then asks for the notification permission on Android 13 and later. Folder picks made
 * through startActivityForResult come back here with request code 2001, where read access is made
 * persistent and the URI string is stored through PreferencesManager.
 */
package eu.elnotia.loguploader

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope

import eu.elnotia.loguploader.utils.PreferencesManager

import kotlinx.coroutines.launch

import timber.log.Timber

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Timber.d("MainActivity iniciada")
        Timber.tag("Config").d("BASE_URL: ${BuildConfig.BASE_URL}")
        Timber.tag("Config").d("FLAVOR = ${BuildConfig.FLAVOR}, BASE_URL = ${BuildConfig.BASE_URL}")
        
        setContent {
            LogUploaderApp()
        }
        
        // Solicitar permiso de notificaciones en Android 13+
        ensurePostNotificationsPermission()
    }

    @Deprecated("MediaFolderSelectionScreen picks its folder with startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // 2001: media folder picked in MediaFolderSelectionScreen.
        if (requestCode == 2001 && resultCode == RESULT_OK && uri != null) {
            // A persistable grant keeps read access to the picked folder across process restarts,
            // so the saved URI stays readable after the temporary grant ends.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The preference write is a suspend call, so it runs in lifecycleScope and is
            // cancelled if the activity is destroyed first.
            lifecycleScope.launch { PreferencesManager(this@MainActivity).saveMediaFolderUri(uri.toString()) }
        }
    }

    private fun ensurePostNotificationsPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // request, and 1001 is the request code the result carries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = android.Manifest.permission.POST_NOTIFICATIONS
            if (checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(permission), 1001)
            }
        }
    }

    private fun ensureBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(PowerManager::class.java)
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                Timber.i("Requesting ignore battery optimizations")
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                 startActivity(intent)
            }
        }
    }
}
