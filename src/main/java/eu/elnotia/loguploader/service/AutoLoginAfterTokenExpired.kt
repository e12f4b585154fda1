/*
 * When the token expires in the background, this tries to log in again. It then either reloads the
 * token or stops the service.
 */
package eu.elnotia.loguploader.service

import timber.log.Timber

/**
 * Auto login after token expired detected in background.
 */
private suspend fun LogUploadService.autoLoginAfterTokenExpired() {
    Timber.tag("LogUploadService").w("Token expired in background. Attempting auto-login...")
    val ok = authRepository.tryLogin()
    if (ok) {
        // Reread from prefs so the { currentToken } supplier given to createAuthApi returns the
        // refreshed value.
        currentToken = prefs.getToken()
        Timber.tag("LogUploadService").i("Auto-login success. Token refreshed.")
    } else {
        Timber.tag("LogUploadService").e("Auto-login failed. Stopping service.")
        stopSelf()
    }
}
