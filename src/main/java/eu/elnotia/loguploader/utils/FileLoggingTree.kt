/*
 * Timber tree that appends every log line, plus any stack trace, to a text file in the app's logs
 * directory, and also records device info and uncaught crashes there. The constructor fixes one
 * session timestamp, so files are named app_log_<session>_p<n>.txt, with n rising each time a part
 * passes 5 MB. Writes, rotation and retention cleanup all run under one lock, and cleanup deletes
 * any file in the directory not modified for seven days.
 */
package eu.elnotia.loguploader.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class FileLoggingTree(private val context: Context) : Timber.Tree() {

    /**
     * Guards the SimpleDateFormat instances, which are not thread-safe, plus currentLogFile,
     * partIndex and cleanup, since Timber may call log from any thread.
     */
    private val lock = Any()
    private val logDir: File
    // Formatos:
    // - tsFile para el nombre del archivo (seguro para FS, una sola vez al iniciar)
    // - tsLine para cada línea (hora exacta por evento)
    private val tsFile = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    private val tsLine = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /**
     * Replaced on each size rotation and only touched while holding lock.
     */
    private var currentLogFile: File
    private val sessionStamp: String
    private var partIndex = 0

    // retención / rotación
    private var lastCleanupMs = 0L
    companion object {
        private const val MAX_AGE_DAYS = 7
        /**
         * Equals 5,242,880 bytes; it is checked after each write, so a part can end slightly above
         * it.
         */
        private const val MAX_FILE_SIZE_BYTES = 5 * 1024 * 1024L // 5 MB
    }

    init {
        // getExternalFilesDir returns null when external storage is unavailable, so logs then go
        // to internal storage.
        logDir = context.getExternalFilesDir("logs") ?: File(context.filesDir, "logs")
        // A failed mkdirs is only reported; later writes then fail and are caught in log.
        if (!logDir.exists() && !logDir.mkdirs()) {
            Log.e("FileLoggingTree", "No se pudo crear logDir: ${logDir.absolutePath}")
        } else {
            Log.d("FileLoggingTree", "Usando logDir: ${logDir.absolutePath}")
        }

        synchronized(lock) {
            // Fixed once per instance, so rotated parts share this prefix and differ only by their
            // p index.
            sessionStamp = tsFile.format(Date())
            currentLogFile = createNewPartFile(partIndex)
            // Runs retention at start, so stale files are removed even if no part ever rotates.
            cleanupOldFiles()
        }
        Timber.tag("FileLoggingTree").d("FileLoggingTree inicializado. logDir=${logDir.absolutePath}")

        // Siempre registramos info del dispositivo
        logDeviceInfo()

        // Capturador global de crashes
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The crash is written synchronously before the previous handler runs, so the line is on
        // disk first.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            log(Log.ERROR, "Crash", "FATAL EXCEPTION: ${e.message}", e)
            defaultHandler?.uncaughtException(t, e)
        }
    }

    private fun logDeviceInfo() {
        val info = buildString {
            append("Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}) | ")
            append("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        }
        // Calls log directly rather than through Timber, so this line reaches the file even before
        // the tree is planted.
        log(Log.INFO, "AppInfo", info, null)
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            synchronized(lock) {
                val timestamp = tsLine.format(Date())
                val priorityStr = when (priority) {
                    Log.VERBOSE -> "V"
                    Log.DEBUG -> "D"
                    Log.INFO -> "I"
                    Log.WARN -> "W"
                    Log.ERROR -> "E"
                    Log.ASSERT -> "A"
                    else -> "?"
                }
                val logMessage = "$timestamp $priorityStr/${tag ?: "App"}: $message\n"
                val stackTrace = t?.let { Log.getStackTraceString(it) + "\n" }.orEmpty()

                // Escribir inmediatamente
                currentLogFile.appendText(logMessage)
                if (!stackTrace.isNullOrEmpty()) currentLogFile.appendText(stackTrace)

                // Rotación por tamaño dentro de la misma “sesión”
                if (currentLogFile.length() > MAX_FILE_SIZE_BYTES) {
                    partIndex++
                    currentLogFile = createNewPartFile(partIndex)
                    // This path leaves lastCleanupMs unchanged, so rotation does not reset the
                    // daily timer.
                    cleanupOldFiles()
                } else {
                    cleanupIfDue()
                }
            }
        } catch (e: Exception) {
            // Failures never propagate to the caller; they only reach logcat.
            Log.e("FileLoggingTree", "Error al escribir log: ${e.message}", e)
        }
    }

    private fun createNewPartFile(index: Int): File {
        // If this name already exists, for example two sessions started in the same second, the
        // file is reused and appended to.
        val file = File(logDir, "app_log_${sessionStamp}_p${index}.txt")
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: Exception) {
                Log.e("FileLoggingTree", "No se pudo crear el archivo de log ${file.absolutePath}", e)
            }
        }
        // Log, not Timber: this tree is planted, and logging through it here would rotate again.
        Log.d("FileLoggingTree", "Nuevo archivo de log: ${file.name}")
        return file
    }

    private fun cleanupIfDue() {
        val now = System.currentTimeMillis()
        // intentar limpieza como máximo una vez al día
        if (now - lastCleanupMs > 24 * 60 * 60 * 1000) {
            cleanupOldFiles()
            lastCleanupMs = now
        }
    }

    private fun cleanupOldFiles() {
        val now = System.currentTimeMillis()
        // Evaluates to 604,800,000 ms, which fits in Int before being subtracted from the Long
        // now.
        val cutoffTime = now - MAX_AGE_DAYS * 24 * 60 * 60 * 1000

        // evitar NPEs si listFiles() devolviera null
        val files = logDir.listFiles()?.toList().orEmpty()

        var oldFilesCount = 0
        for (file in files) {
            // Matches any file in logDir, not only app_log parts.
            if (file.isFile && file.lastModified() < cutoffTime) oldFilesCount++
        }
        if (oldFilesCount > 0) {
            Log.d("FileLoggingTree", "Iniciando limpieza. Encontrados $oldFilesCount archivos antiguos.")
        }

        for (file in files) {
            if (file.isFile && file.lastModified() < cutoffTime) {
                // Whole days by integer division: a file 8.5 days old reports 8d.
                val ageDays = (now - file.lastModified()) / (24 * 60 * 60 * 1000)
                val deleted = file.delete()
                if (deleted) {
                    Log.d("FileLoggingTree", "Eliminado log antiguo (${ageDays}d): ${file.name}")
                } else {
                    Log.e("FileLoggingTree", "No se pudo eliminar (${ageDays}d): ${file.name}")
                }
            }
        }
    }
}
