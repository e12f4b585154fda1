/*
 * Replaces only the stored password, leaving the other credential keys unchanged.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

fun setPassword(preferences: MutablePreferences, value: String) {
    preferences[PreferencesManager.PASSWORD] = value
}
