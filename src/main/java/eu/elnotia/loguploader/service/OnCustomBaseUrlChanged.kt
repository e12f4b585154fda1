package eu.elnotia.loguploader.service

import eu.elnotia.loguploader.network.NetworkModule

/**
 * Applies a new custom base URL and rebuilds the authenticated API.
 */
internal suspend fun LogUploadService.onCustomBaseUrlChanged(url: String) {
    currentCustomBaseUrl = url
    // Passing a lambda rather than the value means currentToken is read each time it is invoked,
    // not fixed now.
    authApiWithToken = NetworkModule.createAuthApi({ currentToken }, currentCustomBaseUrl)
    // Start watching only when both a token and a folder are configured.
    if (currentToken.isNotBlank() && currentFolderUriStr.isNotBlank()) {
        startFolderWatcher()
        scanPendingOldFilesAndEnqueue()
    }
}
