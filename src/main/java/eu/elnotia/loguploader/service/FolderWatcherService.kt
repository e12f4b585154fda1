/*
 * Watches one folder for .log and .txt files and forwards creation and modification events to the
 * callback. A local directory uses a FileObserver; with no local folder, a coroutine polls a SAF
 * tree and compares each file's last-modified time with the knownFiles map. stopWatching cancels
 * either mechanism and forgets recorded times.
 */
package eu.elnotia.loguploader.service

import android.content.Context
import android.net.Uri
import android.os.FileObserver

import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * FolderWatcherService → detecta cambios en una carpeta local (FileObserver)
 * o en una carpeta vía SAF (polling).
 *
 * - Local: usa FileObserver nativo.
 * - SAF: usa polling cada 1s (con actividad) o 2s (sin actividad) con DocumentFile.
 *
 * El polling SAF ordena por lastModified ASC y luego por nombre,
 * para obtener un orden determinista.
 */
class FolderWatcherService(
    private val context: Context,
    private val folder: File?,
    private val safUri: Uri?,
    private val callback: FolderWatcherCallback
) {
    private var fileObserver: FileObserver? = null
    private var pollingJob: Job? = null
    /**
     * Maps each seen SAF file name to its last-modified time; used only by polling and empty at
     * the first poll, so every existing file is then reported as created.
     */
    private val knownFiles = ConcurrentHashMap<String, Long>()
    private val acceptedExtensions = setOf(".log", ".txt")

    // Control adaptativo de polling
    private var hasRecentActivity = false

    companion object {
        private const val POLL_INTERVAL_ACTIVE_MS = 1_000L
        private const val POLL_INTERVAL_IDLE_MS   = 2_000L
    }

    /**
     * Inicia la monitorización.
     */
    fun startWatching() {
        // A non-null folder selects the observer path, so the SAF branch runs only when folder is
        // null.
        folder?.let { dir ->
            if (dir.exists() && dir.isDirectory) {
                fileObserver = object : FileObserver(dir.path, CREATE or MODIFY) {
                    override fun onEvent(event: Int, path: String?) {
                        path?.let { p ->
                            if (!accept(p)) return
                            // Path is relative to dir, hence File(dir, p); callbacks arrive on the
                            // observer's own thread.
                            when (event) {
                                CREATE -> callback.onEvent(FolderWatcherEvent.FileCreated(p))
                                MODIFY -> callback.onEvent(
                                    FolderWatcherEvent.FileModified(p, File(dir, p).length())
                                )
                            }
                        }
                    }
                }
                fileObserver?.startWatching()
                Timber.tag("FolderWatcherService").i("FileObserver iniciado en ${dir.path}")
            }
        } ?: run {
            safUri?.let { uri ->
                pollingJob = CoroutineScope(Dispatchers.IO).launch {
                    Timber.tag("FolderWatcherService")
                        .i("SAF polling iniciado en $uri")
                    while (isActive) {
                        // Reset before each poll so the wait reflects only this poll: any event
                        // means 1000 ms, a quiet poll 2000 ms.
                        hasRecentActivity = false
                        runCatching { pollSafUriOrdered() }
                            .onFailure {
                                Timber.tag("FolderWatcherService")
                                    .e(it, "Error en pollSafUriOrdered()")
                            }

                        val delayMs = if (hasRecentActivity) POLL_INTERVAL_ACTIVE_MS else POLL_INTERVAL_IDLE_MS
                        delay(delayMs)
                    }
                }
            }
        }
    }

    /**
     * Detiene la monitorización y limpia recursos.
     */
    fun stopWatching() {
        fileObserver?.stopWatching()
        pollingJob?.cancel()
        // Cleared so a later startWatching reports every SAF file as created again.
        knownFiles.clear()
        hasRecentActivity = false
        Timber.tag("FolderWatcherService").i("Watcher detenido")
    }

    /**
     * Case-insensitive suffix match, e.g. "App.LOG" passes; an empty name fails, which also drops
     * documents without a name.
     */
    private fun accept(name: String): Boolean =
        acceptedExtensions.any { name.lowercase().endsWith(it) }

    /**
     * Polling sobre directorio SAF ordenando por lastModified ASC y nombre ASC.
     * Garantiza un orden determinista.
     */
    private fun pollSafUriOrdered() {
        val uri = safUri ?: return
        val root = DocumentFile.fromTreeUri(context, uri) ?: return

        // Oldest first, ties broken by name, so events within one poll follow modification order;
        // callbacks run on the IO dispatcher.
        val children = root.listFiles()
            .filter { it.isFile && accept(it.name ?: "") }
            .sortedWith(compareBy<DocumentFile>({ doc -> safeLastModified(doc) }).thenBy { it.name ?: "" })

        for (child in children) {
            val name = child.name ?: continue
            val lm = safeLastModified(child)
            // put stores the new time and returns the old one, null on first sighting; stored 1000
            // and now 1500 gives FileModified, an equal or older time stays silent.
            val last = knownFiles.put(name, lm)
            if (last == null) {
                hasRecentActivity = true
                callback.onEvent(FolderWatcherEvent.FileCreated(name))
            } else if (lm > last) {
                hasRecentActivity = true
                callback.onEvent(FolderWatcherEvent.FileModified(name, child.length()))
            }
        }
    }

    private fun safeLastModified(doc: DocumentFile): Long {
        val lm = doc.lastModified()
        // Non-positive times become 0, so a file whose provider reports no time is never seen as
        // modified after its first sighting.
        return if (lm > 0L) lm else 0L
    }
}
