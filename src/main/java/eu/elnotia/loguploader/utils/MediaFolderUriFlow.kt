/*
 * Adapts a preferences flow into a flow of the media folder Uri. Each collection wraps the
 * downstream collector in MediaFolderUriCollector, so every snapshot emits one value.
 */
package eu.elnotia.loguploader.utils

import android.net.Uri
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MediaFolderUriFlow(private val upstream: Flow<Preferences>) : Flow<Uri?> {
    override suspend fun collect(collector: FlowCollector<Uri?>) {
        upstream.collect(MediaFolderUriCollector(collector))
    }
}
