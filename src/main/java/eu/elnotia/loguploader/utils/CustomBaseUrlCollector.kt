/*
 * Turns each preferences snapshot into a base URL string and hands it to the wrapped downstream
 * collector.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomBaseUrlCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val url =
            value[CUSTOM_BASE_URL] ?: "https://server.example/api/"
        collector.emit(url)
    }
}
