/*
 * Adapts a preferences flow into a flow of the folder Uri. It wraps each collector in
 * FolderUriCollector, so every snapshot emits one nullable Uri.
 */
package eu.elnotia.loguploader.utils

import android.net.Uri
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FolderUriFlow(private val upstream: Flow<Preferences>) : Flow<Uri?> {
    override suspend fun collect(collector: FlowCollector<Uri?>) {
        upstream.collect(FolderUriCollector(collector))
    }
}
