/*
 * Replaces only the stored username, which CredentialsMapCollector reads as the first Credentials
 * field.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

fun setUsername(preferences: MutablePreferences, value: String) {
    preferences[PreferencesManager.USERNAME] = value
}
