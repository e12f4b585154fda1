/*
 * Exposes a preferences flow as a flow of base URL strings. Each collect call collects upstream
 * and maps every snapshot through CustomBaseUrlCollector.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomBaseUrlFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CustomBaseUrlCollector(collector))
    }
}
