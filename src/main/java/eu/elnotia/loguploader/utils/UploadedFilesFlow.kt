/*
 * Flow of uploaded file names: each collect subscribes to the preferences flow through an
 * UploadedFilesCollector and reads the key that MarkFileAsUploadedEdit writes.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UploadedFilesFlow(
  private val upstream: Flow<Preferences>
) : Flow<Set<String>> {
  override suspend fun collect(collector: FlowCollector<Set<String>>) {
    upstream.collect(
      UploadedFilesCollector(collector)
    )
  }
}
