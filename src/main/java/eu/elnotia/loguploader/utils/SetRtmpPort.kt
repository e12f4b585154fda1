/*
 * Stores the RTMP port as text, the form CredentialsMapCollector reads back.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

fun setRtmpPort(preferences: MutablePreferences, value: String) {
    preferences[PreferencesManager.RTMP_PORT] = value
}
