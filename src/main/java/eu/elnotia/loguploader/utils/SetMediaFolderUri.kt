/*
 * Saves a media folder location, already given as a string, under MEDIA_FOLDER_URI.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

fun setMediaFolderUri(preferences: MutablePreferences, uri: String) {
    preferences[PreferencesManager.MEDIA_FOLDER_URI] = uri.toString()
}
