/*
 * Persists login, tenant, streaming and upload-tracking settings as strings in the Preferences
 * DataStore reached through context.dataStore. Reads come in two kinds: Flows that emit again
 * whenever the store changes, and suspend getters that take one snapshot with first(). Every write
 * runs inside edit, which applies its whole block as one transaction. Missing keys fall back to
 * defaults: an empty string, null for URIs, or "1935" for the RTMP port.
 */
package eu.elnotia.loguploader.utils

import android.content.Context
import android.net.Uri

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Key for custom base URL
val CUSTOM_BASE_URL = stringPreferencesKey("custom_base_url")

class PreferencesManager(private val context: Context) {

    companion object {
        val USERNAME = stringPreferencesKey("username")
        val PASSWORD = stringPreferencesKey("password")
        val FOLDER_URI = stringPreferencesKey("folder_uri")
        val TENANT = stringPreferencesKey("tenant")
        val ALIAS = stringPreferencesKey("alias")
        val RTMP_PORT = stringPreferencesKey("rtmp_port")
        val TOKEN = stringPreferencesKey("token")
        val INSTALLATION_ID = stringPreferencesKey("installation_id")
        val MEDIA_FOLDER_URI = stringPreferencesKey("media_folder_uri")
    }

    // Builds a fresh Credentials on every store change, passing username, password, tenant, alias
    // and port in that order.
    val credentialsFlow: Flow<Credentials> = context.dataStore.data
        .map { preferences ->
            Credentials(
                preferences[USERNAME] ?: "",
                preferences[PASSWORD] ?: "",
                preferences[TENANT] ?: "",
                preferences[ALIAS] ?: "",
                preferences[RTMP_PORT] ?: "1935"
            )
        }

    suspend fun saveCredentials(
        username: String,
        password: String,
        tenant: String,
        alias: String,
        rtmpPort: String
    ) {
        // Writing all five keys in one edit means collectors of credentialsFlow never see a
        // half-saved set.
        context.dataStore.edit { preferences ->
            preferences[USERNAME] = username
            preferences[PASSWORD] = password
            preferences[TENANT] = tenant
            preferences[ALIAS] = alias
            preferences[RTMP_PORT] = rtmpPort
        }
    }

    suspend fun saveUsername(value: String) {
        context.dataStore.edit { it[USERNAME] = value }
    }
    suspend fun savePassword(value: String) {
        context.dataStore.edit { it[PASSWORD] = value }
    }
    // The Uri is stored in its string form, and getFolderUri parses it back.
    suspend fun saveFolderUri(uri: Uri) {
        context.dataStore.edit { it[FOLDER_URI] = uri.toString() }
    }
    suspend fun saveTenant(value: String) {
        context.dataStore.edit { it[TENANT] = value }
    }
    suspend fun saveRtmpPort(value: String) {
        context.dataStore.edit { it[RTMP_PORT] = value }
    }
    suspend fun saveAlias(value: String) {
        context.dataStore.edit { it[ALIAS] = value }
    }

    // Each getter reads the current snapshot once and returns, so it does not follow later changes
    // the way the flows do.
    suspend fun getUsername(): String = context.dataStore.data.map { it[USERNAME] ?: "" }.first()
    suspend fun getPassword(): String = context.dataStore.data.map { it[PASSWORD] ?: "" }.first()
    suspend fun getFolderUri(): Uri? = context.dataStore.data.map { it[FOLDER_URI]?.let { s -> Uri.parse(s) } }.first()
    suspend fun getTenant(): String = context.dataStore.data.map { it[TENANT] ?: "" }.first()
    suspend fun getRtmpPort(): String = context.dataStore.data.map { it[RTMP_PORT] ?: "1935" }.first()
    suspend fun getAlias(): String = context.dataStore.data.map { it[ALIAS] ?: "" }.first()

    suspend fun saveToken(token: String) {
        context.dataStore.edit { it[TOKEN] = token }
    }
    suspend fun getToken(): String = context.dataStore.data.map { it[TOKEN] ?: "" }.first()

    // Media (streaming) settings
    suspend fun saveMediaFolderUri(uri: String?) {
        // A null argument removes the key, so getMediaFolderUri returns null again instead of a
        // stale value.
        context.dataStore.edit { preferences ->
            if (uri == null) {
                preferences.remove(MEDIA_FOLDER_URI)
            } else {
                preferences[MEDIA_FOLDER_URI] = uri
            }
        }
    }
    suspend fun getMediaFolderUri(): Uri? =
        context.dataStore.data.map { it[MEDIA_FOLDER_URI]?.let { s -> Uri.parse(s) } }.first()

    // Store list of uploaded files (using a single string with delimiter for simplicity)
    // Key for the uploaded files string
    private val UPLOADED_FILES = stringPreferencesKey("uploaded_files")

    suspend fun saveCustomBaseUrl(url: String) {
        context.dataStore.edit { it[CUSTOM_BASE_URL] = url }
    }

    // Falls back to a fixed default URL until saveCustomBaseUrl has stored one.
    val customBaseUrlFlow: Flow<String> = context.dataStore.data.map {
        it[CUSTOM_BASE_URL] ?: "https://uploads.example"
    }

    // A missing or empty string gives an empty set. Otherwise the names are split on "|||", which
    // also drops duplicates.
    val uploadedFilesFlow: Flow<Set<String>> = context.dataStore.data.map { preferences ->
        val filesString = preferences[UPLOADED_FILES]
        if (filesString.isNullOrEmpty()) {
            emptySet()
        } else {
            filesString.split("|||").toSet()
        }
    }

    // The read, add and join all happen inside one edit, so concurrent calls cannot overwrite each
    // other's additions. For example, with "a.log|||b.log" stored, marking "a.log" leaves it
    // unchanged, while marking "c.log" stores "a.log|||b.log|||c.log".
    suspend fun markFileAsUploaded(fileName: String) {
        context.dataStore.edit { preferences ->
            val currentSet = preferences[UPLOADED_FILES]?.split("|||")?.toMutableSet() ?: mutableSetOf()
            currentSet.add(fileName)
            preferences[UPLOADED_FILES] = currentSet.joinToString("|||")
        }
    }
    
    // Removes only the token and folder URI. Username, password, tenant, alias, port and the
    // uploaded list stay stored.
    suspend fun clearCredentials() {
        context.dataStore.edit { preferences ->
            preferences.remove(TOKEN)
            preferences.remove(FOLDER_URI)
        }
    }

    // The fast path returns a stored id without taking an edit.
    suspend fun getOrCreateInstallationId(): String {
        val currentId = context.dataStore.data.map { it[INSTALLATION_ID] }.first()
        if (currentId != null) return currentId
        
        // This candidate id is discarded if another call stores its id first.
        val newId = UUID.randomUUID().toString()
        // Read again inside the edit, which DataStore runs one at a time, so concurrent first
        // calls all return the one stored id.
        return context.dataStore.edit { it[INSTALLATION_ID] = it[INSTALLATION_ID] ?: newId }[INSTALLATION_ID]!!
    }
}
