/*
 * Emits the stored password from each preferences snapshot. An absent key is replaced by an empty
 * string, so the emitted type stays non-null.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PasswordCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.PASSWORD] ?: "")
    }
}
