/*
 * Reads the stored folder URI string from each preferences snapshot, parses it into a Uri and
 * forwards it downstream.
 */
package eu.elnotia.loguploader.utils

import android.net.Uri
import androidx.core.net.toUri
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FolderUriCollector(
    private val collector: FlowCollector<Uri?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val rawUri = value[PreferencesManager.FOLDER_URI]
        // A missing key yields null rather than a parsed Uri, so downstream must handle an unset
        // folder.
        collector.emit(rawUri?.toUri())
    }
}
