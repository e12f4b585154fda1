/*
 * Two watcher events: a created file's name, or a modified file's name with new size.
 */
package eu.elnotia.loguploader.service

/**
 * Eventos que disparará el observer.
 */
sealed class FolderWatcherEvent {
    data class FileCreated(val name: String) : FolderWatcherEvent()
    data class FileModified(val name: String, val newSize: Long) : FolderWatcherEvent()
}
