/*
 * Writes a new installation ID into a mutable preferences edit, replacing any ID already stored.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

internal suspend inline fun MutablePreferences.setInstallationId(newId: String) {
    this[PreferencesManager.INSTALLATION_ID] = newId
}
