/*
 * Saves a token under TOKEN, a key CredentialsMapCollector does not read.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

fun setToken(preferences: MutablePreferences, token: String) {
    preferences[PreferencesManager.TOKEN] = token
}
