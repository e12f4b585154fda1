/*
 * Reads the stored media folder URI string from each preferences snapshot, parses it into a Uri
 * and forwards it downstream.
 */
package eu.elnotia.loguploader.utils

import android.net.Uri
import androidx.core.net.toUri
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MediaFolderUriCollector(
    private val collector: FlowCollector<Uri?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val rawUri = value[PreferencesManager.MEDIA_FOLDER_URI]
        // An unset media folder key emits null instead of a Uri, so downstream must cope with no
        // folder chosen.
        collector.emit(rawUri?.toUri())
    }
}
