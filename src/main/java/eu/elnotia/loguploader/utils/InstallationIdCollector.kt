/*
 * Forwards the stored installation ID from each preferences snapshot to the downstream collector,
 * emitting null while the key is unset.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class InstallationIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.INSTALLATION_ID])
    }
}
