/*
 * Stores a custom base URL under CUSTOM_BASE_URL, replacing any earlier value.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

fun setCustomBaseUrl(preferences: MutablePreferences ,url: String) {
    preferences[CUSTOM_BASE_URL] = url;
}
