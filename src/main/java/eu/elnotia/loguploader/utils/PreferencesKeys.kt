package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * Names of uploaded files; a set stores each name once.
 */
object PreferencesKeys {
    // Использование Set<String> для хранения имен загруженных файлов
    val UPLOADED_FILES: Preferences.Key<Set<String>> = stringSetPreferencesKey("uploaded_files")
}
