/*
 * Exposes a preferences flow as a flow of password strings. Each collect call collects upstream
 * once, and every snapshot goes through PasswordCollector.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PasswordFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PasswordCollector(collector))
    }
}
