/*
 * Hosts the root composable: it gets AppViewModel, asks it once on first composition to check the
 * battery optimization exemption, and observes showBatteryRationale. While that state is true, an
 * AlertDialog is drawn over the navigation host. Every button and any outside dismissal call
 * dismissBatteryRationale, and only the confirm button also opens the system exemption request.
 * AppNavHost receives the same AppViewModel instance, so screens share this state.
 */
package eu.elnotia.loguploader

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import eu.elnotia.loguploader.navigation.AppNavHost
import eu.elnotia.loguploader.viewmodel.AppViewModel

@Composable
fun LogUploaderApp() {
    val ctx = LocalContext.current
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so
    // recomposition reuses it. The factory only supplies the Application needed when it is first
    // created.
    val appViewModel: AppViewModel = viewModel(
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(
            ctx.applicationContext as Application
        )
    )

    val showRationale by appViewModel.showBatteryRationale.collectAsState()

    // Check battery optimization exemption once on startup
    LaunchedEffect(Unit) {
        appViewModel.checkBatteryOptimizationExemption()
    }

    if (showRationale) {
        AlertDialog(
            onDismissRequest = { appViewModel.dismissBatteryRationale() },
            confirmButton = {
                TextButton(onClick = {
                    appViewModel.dismissBatteryRationale()
                    // Open system settings for battery exemption
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        // The exemption request action targets the app named by this package: URI,
                        // built from this app's own package name.
                        data = Uri.parse("package:${ctx.packageName}")
                    }
                    ctx.startActivity(intent)
                }) { Text(stringResource(R.string.battery_opt_positive)) }
            },
            dismissButton = {
                TextButton(onClick = { appViewModel.dismissBatteryRationale() }) {
                    Text(stringResource(R.string.battery_opt_negative))
                }
            },
            title = { Text(stringResource(R.string.battery_opt_title)) },
            text = { Text(stringResource(R.string.battery_opt_message)) }
        )
    }

    AppNavHost(appViewModel)
}
