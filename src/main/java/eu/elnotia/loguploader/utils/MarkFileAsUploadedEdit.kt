/*
 * Transform over MutablePreferences that adds one file name to the UPLOADED_FILES set, starting
 * from an empty set when the key is unset.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Add a filename to the UPLOADED_FILES set.
 */
internal class MarkFileAsUploadedEdit(
  private val fileName: String
): suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(prefs: MutablePreferences) {
    val current = prefs[PreferencesKeys.UPLOADED_FILES] ?: emptySet()
    // Adding a name that is already stored leaves the set unchanged.
    prefs[PreferencesKeys.UPLOADED_FILES] = current + fileName
  }
}
