/*
 * Saves a folder Uri under FOLDER_URI by converting it to its string form.
 */
package eu.elnotia.loguploader.utils

import android.net.Uri
import androidx.datastore.preferences.core.MutablePreferences

fun setFolderUri(preferences: MutablePreferences, uri: Uri) {
    preferences[PreferencesManager.FOLDER_URI] = uri.toString()
}
