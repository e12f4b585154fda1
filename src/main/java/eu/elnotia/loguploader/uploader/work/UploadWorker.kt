/*
 * Runs one file upload as a WorkManager job. It reads a content Uri and sends it with an HTTP PUT
 * to a URL taken from the input data. doWork promotes the job to foreground, probes the file size,
 * and wraps the Uri in ProgressRequestBody. That body's callback throttles progress updates to a
 * single ongoing notification, and then the request runs synchronously. A non-2xx response or any
 * thrown error posts a failure notification and asks WorkManager to retry.
 */
package eu.elnotia.loguploader.uploader.work

import android.content.Context
import android.net.Uri

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import eu.elnotia.loguploader.uploader.ProgressRequestBody
import eu.elnotia.loguploader.utils.NotifIds
import eu.elnotia.loguploader.utils.buildUploadFinished
import eu.elnotia.loguploader.utils.buildUploadOngoing
import eu.elnotia.loguploader.utils.cancelUploadBatch
import eu.elnotia.loguploader.utils.notify
import eu.elnotia.loguploader.utils.showUploadBatchFinished

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class UploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val ctx: Context get() = applicationContext
    /**
     * Each worker instance builds its own client, the first time it is used.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }

    /**
     * All ongoing, progress and failure notifications share ID_UPLOAD, so each one replaces the
     * one before it.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = ctx.buildUploadOngoing(text = "Preparando…", progress = null)
        return ForegroundInfo(NotifIds.ID_UPLOAD, notification)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Runs first, so the job is already in the foreground before the file is opened or the
        // network is touched.
        setForeground(getForegroundInfo())

        // If fileUri or putUrl is missing, the job fails without a retry. A missing fileName falls
        // back to a default, and isLastInBatch defaults to false.
        val fileUriStr = inputData.getString("fileUri") ?: return@withContext Result.failure()
        val putUrl = inputData.getString("putUrl") ?: return@withContext Result.failure()
        val fileName = inputData.getString("fileName") ?: "archivo"
        val isLastInBatch = inputData.getBoolean("isLastInBatch", false)

        val cr = ctx.contentResolver
        val uri = Uri.parse(fileUriStr)

        // Longitud (si podemos conocerla sin leer todo)
        // A missing file or a revoked grant is left to the upload below, which notifies and retries.
        val sizeProbe = runCatching { cr.openFileDescriptor(uri, "r") }.getOrNull()
        // use closes the descriptor after its size is read. A failed probe gives -1. statSize
        // itself also returns -1 when the size is not known.
        val totalBytes = sizeProbe?.use { it.statSize } ?: -1L

        // Notificación inicial “Conectando…”
        ctx.notify(NotifIds.ID_UPLOAD, ctx.buildUploadOngoing(text = "Conectando…", progress = null))

        // Progreso con "último emitido" para evitar duplicados
        var readAccum = 0L
        // Starting at 0 makes the first callback pass the time check, so the first chunk always
        // updates the notification.
        var lastEmitMs = 0L
        var lastEmittedPct = -1          // último porcentaje notificado
        val emitMinIntervalMs = 750L     // vuelve a notificar tras 750 ms aunque el porcentaje no cambie

        val mt = "application/octet-stream".toMediaTypeOrNull()
        val body = ProgressRequestBody(
            contentResolver = cr,
            uri = uri,
            contentType = mt,
            // -1 indica longitud desconocida
            contentLength = if (totalBytes >= 0) totalBytes else -1L
        ) { bytesRead ->
            readAccum += bytesRead
            val now = System.currentTimeMillis()

            // Example: 49,152 of 65,536 bytes read gives 4,915,200 / 65,536 = 75. A total of 0 or
            // an unknown total gives -1, which avoids division by zero.
            val pct = if (totalBytes > 0) ((readAccum * 100) / totalBytes).toInt() else -1
            val shouldEmit =
                (now - lastEmitMs >= emitMinIntervalMs) || (pct >= 0 && pct != lastEmittedPct)

            // When the size is unknown, pct is always -1, so only the 750 ms gate triggers an
            // update.
            if (shouldEmit) {
                lastEmitMs = now
                lastEmittedPct = pct
                val text = if (pct >= 0) "$pct% · $fileName" else "Subiendo… · $fileName"
                ctx.notify(
                    NotifIds.ID_UPLOAD,
                    ctx.buildUploadOngoing(text = text, progress = if (pct >= 0) pct else null)
                )
            }
        }

        val req = Request.Builder()
            .url(putUrl)
            .put(body)
            .build()

        return@withContext try {
            // use closes the response on every path. The return inside it leaves doWork directly
            // with retry.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // Notificación de error con el código/mensaje
                    ctx.notify(
                        NotifIds.ID_UPLOAD,
                        ctx.buildUploadFinished(success = false, summary = "(${resp.code}) ${resp.message}")
                    )
                    return@withContext Result.retry()
                }
            }
            // Only the batch's last file posts the success notice. For earlier files, the last
            // progress notification stays as it is.
            if (isLastInBatch) {
                // Notificación final de éxito …
                ctx.showUploadBatchFinished(success = true, summary = "Subida finalizada")
                // … y cancelamos la notificación del lote
                ctx.cancelUploadBatch()
            }
            Result.success()
        } catch (t: Throwable) {
            ctx.notify(
                NotifIds.ID_UPLOAD,
                ctx.buildUploadFinished(success = false, summary = t.message ?: "Error desconocido")
            )
            Result.retry()
        }
    }
}
