package eu.elnotia.loguploader.repository

import android.content.Context
import eu.elnotia.loguploader.R
import eu.elnotia.loguploader.network.LoginRequest
import eu.elnotia.loguploader.network.NetworkModule
import eu.elnotia.loguploader.utils.PreferencesManager
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Repository for handling authentication concerns.
 * Handles network-based login calls (tryLogin) and logout operations.
 */
class AuthRepository(
    private val context: Context,
    private val prefs: PreferencesManager
) {

    private val _loginError = MutableStateFlow<String?>(null)
    /** Stream of login error messages. */
    val loginError: StateFlow<String?> = _loginError

    /**
     * Attempts to log into the server with the current credentials.
     * On success, saves the returned token to prefs.
     * @return True if login succeeded, false otherwise.
     */
    suspend fun tryLogin(): Boolean {
        return try {
            val username = prefs.getUsername()
            val password = prefs.getPassword()
            val tenant = prefs.getTenant()
            val alias = prefs.getAlias()
            val installationId = prefs.getOrCreateInstallationId()

            // The base URL is read once per attempt and a fresh API is built, so a changed URL
            // applies on the next login.
            val baseUrl = prefs.customBaseUrlFlow.first()
            val authService = NetworkModule.createPublicAuthApi(baseUrl)
            val res = authService.login(LoginRequest(username, password, tenant, alias, installationId))
            
            if (res.isSuccessful) {
                // A missing body is stored as an empty string, the same value logout writes; trim
                // drops surrounding whitespace and newlines from a plain-text token.
                val token = res.body()?.trim().orEmpty()
                prefs.saveToken(token)
                // Clears any earlier failure so a stale message is not shown after success.
                _loginError.value = null
                true
            } else {
                // If credentials were wrong, clear the token
                if (res.code() == 401 || res.code() == 403) {
                    // Only 401 and 403 clear the stored token; other error codes keep it.
                    logout()
                }
                _loginError.value = "Error ${res.code()}: ${res.message()}"
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val errorMsg = when (e) {
                is UnknownHostException -> context.getString(R.string.error_network)
                is SocketTimeoutException -> context.getString(R.string.error_timeout)
                else -> context.getString(R.string.error_unknown, e.message ?: "null")
            }
            _loginError.value = errorMsg
            false
        }
    }

    /** Clears the persisted token from preferences. */
    suspend fun logout() {
        prefs.saveToken("")
    }

    /** Resets the login error state. */
    fun clearLoginError() {
        _loginError.value = null
    }

    /** Returns true if all core fields required for login are non-blank. */
    suspend fun areCredentialsSet(): Boolean {
        // Stops at the first blank field. The installation id is not checked because tryLogin
        // creates it when absent.
        val u = prefs.getUsername()
        if (u.isBlank()) return false
        val p = prefs.getPassword()
        if (p.isBlank()) return false
        val t = prefs.getTenant()
        if (t.isBlank()) return false
        val a = prefs.getAlias()
        return a.isNotBlank()
    }
}
