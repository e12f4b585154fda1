package eu.elnotia.loguploader.service

/**
 * Callback para notificaciones de eventos.
 */
interface FolderWatcherCallback {
    /**
     * Runs on the FileObserver thread for a local folder, or an IO coroutine when polling SAF.
     */
    fun onEvent(event: FolderWatcherEvent)
}
