package eu.elnotia.loguploader.service

import eu.elnotia.loguploader.R
import eu.elnotia.loguploader.utils.showLogsStopped

import timber.log.Timber

/**
 * Callback invoked by an uploader when it detects an idle timeout.
 */
private class OnIdleTimeout(
    private val fileName: String,
    private val service: LogUploadService
) : () -> Unit {
    override fun invoke() {
        Timber.tag("LogUploadService").i("onIdleTimeout callback from uploader: $fileName")
        // Only shows the stopped notice with the idle reason; the uploader stays in
        // activeUploaders here.
        service.showLogsStopped(
            service.getString(R.string.reason_idle)
        )
    }
}
