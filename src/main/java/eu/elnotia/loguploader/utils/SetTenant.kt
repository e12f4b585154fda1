/*
 * Replaces only the stored tenant, leaving the other credential keys unchanged.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

fun setTenant(preferences: MutablePreferences, value: String) {
    preferences[PreferencesManager.TENANT] = value
}
