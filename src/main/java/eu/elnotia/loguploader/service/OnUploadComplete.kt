/*
 * Completion callback that removes one file's uploader from the service's active uploaders.
 */
package eu.elnotia.loguploader.service

import timber.log.Timber

/**
 * Callback invoked when an uploader completes.
 */
private class OnUploadComplete(
    private val fileName: String,
    private val service: LogUploadService
) : () -> Unit {
    override fun invoke() {
        Timber.tag("LogUploadService").i("Uploader completado: $fileName")
        service.activeUploaders.remove(fileName)
        // Runs after the removal so the check already sees this uploader as gone.
        service.checkReleaseWakeLock()
    }
}
