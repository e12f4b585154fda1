/*
 * Presents a preferences flow as a flow of nullable installation IDs. Each collect call collects
 * upstream once through an InstallationIdCollector.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InstallationIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(InstallationIdCollector(collector))
    }
}
