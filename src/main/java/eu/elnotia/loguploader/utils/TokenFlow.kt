/*
 * Flow of token strings: each collect subscribes to the preferences flow through a TokenCollector,
 * so every upstream snapshot yields one value.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenFlow(
  private val upstream: Flow<Preferences>
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(
      TokenCollector(collector)
    )
  }
}
