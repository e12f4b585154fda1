package eu.elnotia.loguploader.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.elnotia.loguploader.R
import eu.elnotia.loguploader.network.NetworkModule
import eu.elnotia.loguploader.repository.AuthRepository
import eu.elnotia.loguploader.utils.PreferencesManager
import eu.elnotia.loguploader.utils.showLogsStopped
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesManager(application)
    private val _uploadedFiles = MutableStateFlow<Set<String>>(emptySet())
    val uploadedFiles: StateFlow<Set<String>> = _uploadedFiles

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError

    // --- Estados primero ---
    private val _user = MutableStateFlow("")
    val user: StateFlow<String> = _user

    private val _pass = MutableStateFlow("")
    val pass: StateFlow<String> = _pass

    private val _tenant = MutableStateFlow("")
    val tenant: StateFlow<String> = _tenant

    private val _rtmpPort = MutableStateFlow("")
    val rtmpPort: StateFlow<String> = _rtmpPort

    private val _alias = MutableStateFlow("")
    val alias: StateFlow<String> = _alias

    private val _folderUri = MutableStateFlow("")
    val folderUri: StateFlow<String> = _folderUri

    private val _token = MutableStateFlow("")
    val token: StateFlow<String> = _token

    private val _customBaseUrl = MutableStateFlow("https://api.example/")
    val customBaseUrl: StateFlow<String> = _customBaseUrl

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired

    private val _installationId = MutableStateFlow("")
    val installationId: StateFlow<String> = _installationId

    private val _showBatteryRationale = MutableStateFlow(false)
    val showBatteryRationale: StateFlow<Boolean> = _showBatteryRationale

    /**
     * With replay = 1, tryEmit in init succeeds with no collectors yet. Late collectors still get
     * the latest scanning state and in-flight count.
     */
    private val _isScanning = MutableSharedFlow<Boolean>(replay = 1)
    val isScanning: Flow<Boolean> = _isScanning

    private val _inflightCount = MutableSharedFlow<Int>(replay = 1)
    val inflightCount: Flow<Int> = _inflightCount

    /**
     * Properties and init blocks run in declaration order. The repository and the listener below
     * must therefore be declared before the init block that registers the listener, or a null
     * listener would be registered.
     */
    private val authRepository = AuthRepository(application, prefs)

    // --- Luego listener ---
    private val tokenExpiredListener: () -> Unit = {
        viewModelScope.launch {
            // Runs in viewModelScope, so a relogin in progress is cancelled when the ViewModel is
            // cleared. On failure, logout clears credentials and stops the service.
            Timber.tag("AppViewModel").w("Token expirado. Intentando relogin automático...")
            val relogged = tryLogin()
            if (relogged) {
                Timber.tag("AppViewModel").i("Relogin automático EXITOSO. Continuando...")
            } else {
                Timber.tag("AppViewModel").e("Relogin automático FALLIDO. Cerrando sesión.")
                logout()
            }
        }
    }

    // --- Init block después ---
    init {
        // Seeds the initial values. tryEmit never suspends, and with a replay slot free it always
        // succeeds here.
        _isScanning.tryEmit(false)
        _inflightCount.tryEmit(0)
        viewModelScope.launch {
            _installationId.value = prefs.getOrCreateInstallationId()
        }
        // Cargar baseUrl guardado
        viewModelScope.launch {
            // Replaces the default URL with the stored one and follows later changes.
            prefs.customBaseUrlFlow.collectLatest {
                _customBaseUrl.value = it
            }
        }
        // 1. Recolectar flow de credenciales
        viewModelScope.launch {
            // Only the stored values at start: the fields are then kept by the update functions, and
            // a later emission may still hold a value from before a keystroke, which the field
            // would save back when it loses focus.
            prefs.credentialsFlow.take(1).collectLatest { creds ->
                _user.value = creds.username
                _pass.value = creds.password
                _tenant.value = creds.tenant
                _alias.value = creds.alias
                _rtmpPort.value = creds.rtmpPort
                maybeStartService()
            }
        }
        // 2. Recuperar token y URI de carpeta guardados
        viewModelScope.launch {
            _token.value = prefs.getToken()
            // --- Validar permisos persistentes; si se perdieron, limpiar la URI guardada ---
            val savedUriStr = prefs.getFolderUri()?.toString() ?: ""
            if (savedUriStr.isNotBlank()) {
                val uri = Uri.parse(savedUriStr)
                val granted = try {
                    // Only a persisted read grant counts. A URI stored without one, or whose grant
                    // was revoked, is dropped here so the service is never started on an
                    // unreadable folder.
                    val perms = getApplication<Application>().contentResolver.persistedUriPermissions
                    perms.any { it.uri == uri && it.isReadPermission }
                } catch (e: Exception) { false }
                if (granted) {
                    _folderUri.value = savedUriStr
                } else {
                    Timber.tag("AppViewModel").w("Permiso de URI perdido o no persistido: $savedUriStr")
                    _folderUri.value = ""
                    prefs.saveFolderUri(Uri.EMPTY)
                }
            } else {
                _folderUri.value = ""
            }
            // --- Poblar alias por defecto con nombre del dispositivo si está vacío ---
            // The stored alias decides: the credentials flow may not have filled _alias yet.
            if (prefs.getAlias().isBlank()) {
                val androidModel = Build.MODEL?.takeIf { it.isNotBlank() }
                if (androidModel != null) {
                    updateAlias(androidModel)
                }
            }
            maybeStartService()
        }
        // 3. Listener global para manejar expiración de sesión
        NetworkModule.addTokenExpiredListener(tokenExpiredListener)

        // 4. Reenviar errores de login del repositorio a la UI
        viewModelScope.launch {
            // Null values are not forwarded, so a shown error is cleared only through
            // clearLoginError.
            authRepository.loginError.collectLatest { error ->
                if (error != null) _loginError.value = error
            }
        }
        // Restaurar archivos ya subidos
        viewModelScope.launch {
            prefs.uploadedFilesFlow.collect {
                _uploadedFiles.value = it
            }
        }

        // Re-evaluates on every change of the five fields. The service is started each time they
        // are all non-blank, and a start on a running service is delivered to it again.
        viewModelScope.launch {
            combine(
                token, tenant, alias, rtmpPort, folderUri
            ) { t, ten, a, r, f ->
                t.isNotBlank() && ten.isNotBlank() && a.isNotBlank() && r.isNotBlank() && f.isNotBlank()
            }.collectLatest { ready ->
                if (ready) startLogUploadService()
            }
        }
    }

    /**
     * Starts the upload service when token, tenant, alias, port and folder are all set.
     */
    private fun maybeStartService() {
        // Same five conditions as the combine in init. This starts the service right away, without
        // waiting for the flow to emit.
        if (_token.value.isNotBlank() && _tenant.value.isNotBlank() && _alias.value.isNotBlank() && _rtmpPort.value.isNotBlank() && _folderUri.value.isNotBlank()) {
            startLogUploadService()
        }
    }

    private fun startLogUploadService() {
        val serviceIntent = Intent(getApplication(), eu.elnotia.loguploader.service.LogUploadService::class.java)
        androidx.core.content.ContextCompat.startForegroundService(getApplication(), serviceIntent)
    }
    /**
     * Stop the log upload service.
     * Called when the folder is cleared or on logout.
     */
    private fun stopService() {
        val serviceIntent = Intent(getApplication(), eu.elnotia.loguploader.service.LogUploadService::class.java)
        getApplication<Application>().stopService(serviceIntent)
    }

    // --- AUTENTICACIÓN CENTRALIZADA ---

    private fun getPublicAuthApi(): eu.elnotia.loguploader.network.AuthApiService = NetworkModule.createPublicAuthApi(customBaseUrl.value)

    // Método centralizado para login (delegado al repositorio)
    suspend fun tryLogin(): Boolean {
        val result = authRepository.tryLogin()
        if (result) {
            // The repository stores the new token in preferences, so it is read back from there.
            _token.value = prefs.getToken()
            maybeStartService()
        }
        return result
    }

    /**
     * Limpia el error de login después de mostrarlo en la UI.
     */
    fun clearLoginError() {
        _loginError.value = null
    }

    /**
     * Marks a file as uploaded and stores the state persistently.
     */
    suspend fun markFileAsUploaded(filename: String) {
        prefs.markFileAsUploaded(filename)
        // update applies the change atomically, so concurrent marks don't drop entries.
        _uploadedFiles.update { it + filename }
    }

    // --- CREDENCIALES ---
    fun saveCredentials() {
        viewModelScope.launch {
            prefs.saveCredentials(_user.value, _pass.value, _tenant.value, _alias.value, _rtmpPort.value)
        }
        maybeStartService() // <-- Start service if ready
    }
    fun updateUser(value: String) {
        _user.value = value
        viewModelScope.launch { prefs.saveUsername(value) }
    }
    fun updatePass(value: String) {
        _pass.value = value
        viewModelScope.launch { prefs.savePassword(value) }
    }
    fun updateTenant(value: String) {
        _tenant.value = value
        viewModelScope.launch { prefs.saveTenant(value) }
        maybeStartService() // <-- Start service if ready
    }
    fun updateRtmpPort(value: String) {
        _rtmpPort.value = value
        viewModelScope.launch { prefs.saveRtmpPort(value) }
        maybeStartService() // <-- Start service if ready
    }
    fun updateAlias(value: String) {
        _alias.value = value
        viewModelScope.launch { prefs.saveAlias(value) }
        maybeStartService() // <-- Start service if ready
    }
    fun updateFolderUri(uri: Uri) {
        // --- TOMAR permiso persistente apenas seleccionada la URI en el Picker ---
        try {
            val resolver = getApplication<Application>().contentResolver
            // Requests read and write. If the picker did not grant both, the SecurityException is
            // only logged and the URI is still stored. The next launch then clears it in init
            // because no persisted grant exists.
            val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            resolver.takePersistableUriPermission(uri, takeFlags)
            Timber.tag("FolderPicker").i("Permiso persistente tomado: $uri")
        } catch (e: SecurityException) {
            Timber.tag("FolderPicker").w(e, "No se pudo tomar permiso persistente (¿picker sin flag?)")
        }
        Timber.tag("FolderPicker").i("updateFolderUri() llamado con: $uri")
        viewModelScope.launch {
            // Saved first: the service reads the folder from prefs when it starts.
            prefs.saveFolderUri(uri)
            _folderUri.value = uri.toString()
            maybeStartService() // <-- Start service if ready
        }
    }
    /**
     * Clears folderUri and also stops the upload service.
     */
    fun clearFolderUri() {
        _folderUri.value = ""
        viewModelScope.launch { prefs.saveFolderUri(Uri.EMPTY) }
        stopService()
    }

    /** Returns the save, which a login that reads the stored URL waits for. */
    fun updateCustomBaseUrl(newUrl: String): Job {
        _customBaseUrl.value = newUrl
        return viewModelScope.launch { prefs.saveCustomBaseUrl(newUrl) }
    }

    fun areCredentialsSet(): Boolean {
        // This checks the stored login fields, including the password. isLoggedIn below checks the
        // token and service settings instead, and ignores the folder.
        return _user.value.isNotBlank() && _pass.value.isNotBlank() && _tenant.value.isNotBlank() && _alias.value.isNotBlank()
    }
    fun isFolderSelected(): Boolean {
        return _folderUri.value.isNotBlank()
    }
    fun isLoggedIn(): Boolean {
        return _token.value.isNotBlank() && _tenant.value.isNotBlank() && _rtmpPort.value.isNotBlank() && _alias.value.isNotBlank()
    }

    fun logout() {
        viewModelScope.launch {
            prefs.clearCredentials()
            // A blank token keeps the combine in init from restarting the service after it is
            // stopped below.
            _token.value = ""
            // Notify user
            getApplication<Application>().showLogsStopped(getApplication<Application>().getString(R.string.reason_manual))
            stopService()
        }
    }

    /**
     * Checks if the app is whitelisted from battery optimizations.
     * Shows a dialog explaining "Unrestricted" mode if not whitelisted.
     */
    fun checkBatteryOptimizationExemption() {
        // isIgnoringBatteryOptimizations exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getApplication<Application>().getSystemService(PowerManager::class.java)
            // A null PowerManager is treated as exempt, so no dialog is shown.
            val isIgnoring = pm?.isIgnoringBatteryOptimizations(getApplication<Application>().packageName) ?: true
            Timber.i("Battery optimization exemption check: isIgnoring=$isIgnoring")
            if (!isIgnoring) {
                Timber.d("Showing battery rationale dialog")
                _showBatteryRationale.value = true
            }
        } else {
            Timber.d("Battery optimization check skipped (API < 23)")
        }
    }

    /**
     * Hides the battery optimization rationale dialog.
     */
    fun dismissBatteryRationale() {
        Timber.d("Dismissing battery rationale dialog")
        _showBatteryRationale.value = false
    }

    override fun onCleared() {
        super.onCleared()
        // NetworkModule outlives this ViewModel. Without removal, it would keep this instance
        // alive and keep calling into a cancelled scope.
        NetworkModule.removeTokenExpiredListener(tokenExpiredListener)
    }
}
