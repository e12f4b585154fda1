package eu.elnotia.loguploader.ui.screens

import androidx.navigation.NavController

import eu.elnotia.loguploader.viewmodel.AppViewModel

import timber.log.Timber

/**
 * Sign-In button: signs in with the stored fields and, on success, goes to the folder screen.
 */
suspend fun performLogin(viewModel: AppViewModel, navController: NavController, loginError: String?) {
    Timber.tag("LoginScreen").d("Sign-In (error mostrado: $loginError)")
    autoLogin(viewModel, navController)
}

/**
 * Signs in again after a change of server. A failure leaves its message in loginError.
 */
suspend fun autoLogin(viewModel: AppViewModel, navController: NavController) {
    if (viewModel.tryLogin()) {
        // The repository forwards only errors, so an earlier one is cleared here.
        viewModel.clearLoginError()
        navController.navigate("folder_selection")
    }
}

suspend fun performLogout(viewModel: AppViewModel, navController: NavController) {
    Timber.tag("LoginScreen").d("Logout desde ${navController.currentDestination?.route}")
    viewModel.logout()
}
