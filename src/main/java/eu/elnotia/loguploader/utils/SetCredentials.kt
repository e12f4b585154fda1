/*
 * Writes all five credential keys that CredentialsMapCollector reads into one mutable preferences
 * object, replacing any values already stored under them.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

fun setCredentials(preferences: MutablePreferences, username: String, password: String, tenant: String, alias: String, rtmpPort: String) {
    preferences[PreferencesManager.USERNAME] = username
    preferences[PreferencesManager.PASSWORD] = password
    preferences[PreferencesManager.TENANT] = tenant
    preferences[PreferencesManager.ALIAS] = alias
    preferences[PreferencesManager.RTMP_PORT] = rtmpPort
}
