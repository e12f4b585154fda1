package eu.elnotia.loguploader.service

/**
 * Forwarder used by the folder watcher to handle discovered file events.
 */
private suspend fun LogUploadService.dispatchFileEvent(fileName: String, size: Long) =
    handleFileEvent(fileName, size)
