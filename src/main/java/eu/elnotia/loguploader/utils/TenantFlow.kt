/*
 * Flow of tenant strings: each collect subscribes to the preferences flow through a
 * TenantCollector, so every upstream snapshot yields one value, repeats included.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TenantFlow(
  private val upstream: Flow<Preferences>
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(
      TenantCollector(collector)
    )
  }
}
