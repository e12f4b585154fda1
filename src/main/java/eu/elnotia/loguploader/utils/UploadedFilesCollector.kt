/*
 * Turns each Preferences snapshot into its UPLOADED_FILES set and passes it on, sending an empty
 * set when the key is unset.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UploadedFilesCollector(
  private val downstream: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[PreferencesKeys.UPLOADED_FILES] ?: emptySet())
  }
}
