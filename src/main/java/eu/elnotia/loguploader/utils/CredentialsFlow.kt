/*
 * Adapts a flow of stored preferences into a flow of Credentials by sending each collection
 * through a mapping collector.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CredentialsFlow(private val source: Flow<Preferences>): Flow<Credentials> {
    override suspend fun collect(collector: FlowCollector<Credentials>) {
        source.collect(CredentialsMapCollector(collector))
    }
}
