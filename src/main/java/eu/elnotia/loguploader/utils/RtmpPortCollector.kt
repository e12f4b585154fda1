/*
 * Turns each Preferences snapshot into its RTMP_PORT string and passes it on, sending an empty
 * string when the key is unset.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RtmpPortCollector(
  private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[PreferencesManager.RTMP_PORT]?:"")
  }
}
