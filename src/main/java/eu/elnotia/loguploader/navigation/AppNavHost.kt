/*
 * Hosts the app's three screens in one navigation graph under the app theme, starting at login.
 * Every screen gets the same view model and the controller, so each can move to another by route
 * name.
 */
package eu.elnotia.loguploader.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import eu.elnotia.loguploader.ui.screens.FolderSelectionScreen
import eu.elnotia.loguploader.ui.screens.LoginScreen
import eu.elnotia.loguploader.ui.screens.MediaFolderSelectionScreen
import eu.elnotia.loguploader.ui.theme.LogUploaderTheme
import eu.elnotia.loguploader.viewmodel.AppViewModel

@Composable
fun AppNavHost(appViewModel: AppViewModel) {
    val navController = rememberNavController()
    LogUploaderTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
            // These route strings must match the ones the screens pass to navigate, such as
            // folder_selection after a sign-in.
            NavHost(navController = navController, startDestination = "login") {
                composable("login") { LoginScreen(appViewModel, navController) }
                composable("folder_selection") { FolderSelectionScreen(appViewModel, navController) }
                composable("media_folder_selection") { MediaFolderSelectionScreen(appViewModel, navController) }
            }
        }
    }
}
