package eu.elnotia.loguploader.uploader

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import eu.elnotia.loguploader.network.AuthApiService
import eu.elnotia.loguploader.utils.ensureLogsStateActiveVisible
import eu.elnotia.loguploader.utils.hideLogsStateImmediate
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.buffer
import okio.source
import timber.log.Timber

/**
 * Follows a growing document: bytes past offset are read into agg and uploaded as multipart chunks
 * of at most 256 KB, each tagged with uploadOffset, the count of bytes the server has accepted.
 */
class GrowingFileUploader(
    val context: Context,
    val tenant: String,
    val installationId: String,
    val file: DocumentFile,
    val fileName: String,
    val service: AuthApiService,
    val tokenProvider: () -> String,
    // Callbacks opcionales
    val onFirstChunkSent: (() -> Unit)? = null,
    val onComplete: (() -> Unit)? = null,
    val onIdleTimeout: (() -> Unit)? = null
) {
    // Sondeo y temporizadores
    private val pollMs = 100L
    private val chunkFlushIntervalMs = 250L
    private val chunkReadCap = 64 * 1024
    private val idleVisualMs = 15_000L       // 15 s → estado inactivo (gris) si ya se envió >=1 chunk
    private val finalTimeoutMs = 1_200_000L   // 20 minutos → final definitivo
    private val retryDelayMs = 1_200L         // espera tras fallo de chunk
    private val shortInactivityMs = 10_000L   // 10 s → ocultar "Enviando logs"

    // Offsets y estado: offset = lo leído de la fuente; uploadOffset = lo enviado con éxito
    private var offset: Long = 0L      // leído
    private var uploadOffset: Long = 0L     // enviado

    private var lastSize: Long = 0L
    private var lastGrowthMs: Long = 0L
    private var lastForceCheckMs: Long = 0L
    private var idleNotified: Boolean = false
    // Guard de ejecución
    private val running = AtomicBoolean(false)
    /**
     * Volatile because stop() runs on the caller's thread while the IO loop and the Default
     * monitor read this flag.
     */
    @Volatile
    var stopRequested: Boolean = false

    // Pista externa de tamaño
    private val externalSizeHint = AtomicLong(0L)

    // Indica si ya se envió al menos un chunk
    private var hasSentAtLeastOneChunk = false

    // Momento del último chunk enviado (monitor de inactividad corta)
    private val lastChunkAt = AtomicLong(0L)

    // “Ocultar popup tras 10 s idle” (independiente del polling)
    private var shortInactivityJob: Job? = null

    // Muestra “Enviando logs” solo una vez por ciclo de actividad
    private val sendingVisible = AtomicBoolean(false)

    // Job principal de subida (IO)
    private var job: Job? = null

    // Buffer agregador
    private val agg = Buffer()
    private val MAX_UPLOAD_SIZE = 256 * 1024L // 256 KB límite de cliente

    fun startUploading() {
        // Only one upload job may run per instance; a call while running returns with no effect.
        if (!running.compareAndSet(false, true)) return
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                // With lastSize at 0, the first pass reads the whole existing file.
                lastSize = 0L  // Empezamos desde 0 para leer todo el archivo inicial
                lastGrowthMs = System.currentTimeMillis()
                Timber.tag("GFU").i("Start ${fileName} (initialSize=${lastSize})")
                startShortInactivityMonitor()

                // Intentar enviar el primer contenido de inmediato (si hay)
                tailOnceAndMaybeSend(forceFirstSend = true)

                while (isActive && !stopRequested) {
                    // Chequeo de tamaño real: Max(DocSize, SizeHint)
                    val docSize = file.length().coerceAtLeast(0L)
                    val hintSize = externalSizeHint.get()
                    val currentSize = maxOf(docSize, hintSize)

                    // A smaller size is treated as rotation: both cursors, pending bytes and the
                    // hint reset, so the new file is read and uploaded from byte 0. The real size
                    // decides, since the hint only grows and the document size may lag.
                    if (docSize < lastSize && checkRealSize(file) < lastSize) {
                        // Rotación detectada → reset total
                        Timber.tag("GFU").w("Tamaño reducido (rotación). Reset offset y uploadOffset. old=$lastSize new=$docSize")
                        offset = 0L
                        uploadOffset = 0L
                        lastSize = 0L
                        agg.clear()
                        externalSizeHint.set(0L)
                    }

                    if (currentSize > lastSize) {
                        lastGrowthMs = System.currentTimeMillis()
                        idleNotified = false

                        try {
                            // Reading starts at offset, the bytes actually read, not at lastSize,
                            // so a short earlier read resumes exactly where it stopped.
                            readDeltaIntoAgg(offset, currentSize)
                        } catch (e: Exception) {
                            // Si falla la lectura, reintentamos en el próximo ciclo
                            Timber.tag("GFU").e(e, "Error leyendo delta. Reintentando en el próximo ciclo.")
                            // No actualizamos lastSize para que reintente todo el delta
                            delay(pollMs)
                            // lastSize is left unchanged so the next pass sees the same growth and
                            // reads it again.
                            continue
                        }

                        trySendAggIfDue()
                        // Up to what was read: a read that stopped short is retried next pass.
                        lastSize = offset
                        continue
                    } else {
                        // Size iguala. ¿Es verdad o SAF miente?
                        val now = System.currentTimeMillis()

                        // Cada 500ms, forzar chequeo real si estamos "idle" logicamente.
                        if (now - lastForceCheckMs > 500) {
                            lastForceCheckMs = now
                            // Consultar SOLO el tamaño real del archivo
                            val realSize = checkRealSize(file)

                            if (realSize > currentSize) {
                                Timber.tag("GFU").i("Force check detectó crecimiento: $currentSize -> $realSize")
                                externalSizeHint.set(realSize) // Inyectamos el nuevo tamaño como hint
                                // The hint now exceeds lastSize, so the next pass takes the growth
                                // branch without waiting pollMs.
                                continue // Saltamos a leer en la siguiente vuelta
                            } else {
                                // Blind Read: Intentar leer sin confiar en el tamaño
                                val bytesRead = attemptBlindRead(offset)
                                if (bytesRead > 0) {
                                    Timber.tag("GFU").i("Blind read detectó $bytesRead bytes nuevos")
                                    // Si leímos algo, actualizamos lastSize y asumimos que hay más
                                    lastSize += bytesRead
                                    lastGrowthMs = now
                                    idleNotified = false
                                    trySendAggIfDue()
                                    continue
                                }
                            }
                        }

                        trySendAggIfDue()

                        val idleFor = now - lastGrowthMs
                        // Fires at most once per quiet spell, because idleNotified resets on any
                        // growth; the callback runs only after a chunk has been sent.
                        if (!idleNotified && idleFor >= idleVisualMs) {
                            if (hasSentAtLeastOneChunk) {
                                onIdleTimeout?.invoke()
                            }
                            idleNotified = true
                        }
                        // After 1,200,000 ms (20 min) with no growth the loop ends and the finally
                        // block flushes what is left.
                        if (idleFor >= finalTimeoutMs) {
                            Timber.tag("GFU").i("Idle final (${finalTimeoutMs}ms) en $fileName → detener uploader")
                            break
                        }
                    }

                    delay(pollMs)
                }
            } finally {
                // CIERRE DE SESIÓN:
                // Forzar el envío de cualquier remanente acumulado para evitar pérdida por idle timeout.
                withContext(NonCancellable) {
                    try {
                        // One chunk of at most 256 KB per call, until nothing is left.
                        while (agg.size > 0L) trySendAgg(force = true)
                    } catch (e: Throwable) {
                        // Ignorar errores en el envío final pero logguear si NO es cancelación
                        if (e !is CancellationException) {
                            Timber.tag("GFU").w(e, "Error enviando remanente al cerrar")
                        }
                    }

                    // Detener monitores y notificar cierre
                    stopShortInactivityMonitor()

                    // Log final
                    val finalDocSize = file.length()
                    val finalHint = externalSizeHint.get()
                    Timber.tag("GFU").i("Stop $fileName; lastOffset=$offset, finalDocSize=$finalDocSize, finalHint=$finalHint")

                    onComplete?.invoke()
                    // running is cleared last, so a new startUploading cannot launch until this
                    // job's flush and onComplete are done.
                    running.set(false)
                }
            }
        }
    }

    fun stop() {
        stopRequested = true
        // Setting stopRequested also ends the monitor loop if its cancel lands between checks.
        job?.cancel()
        stopShortInactivityMonitor()
    }

    // Permite al coordinador sugerir con qué tamaño "vale" abrir/leer el archivo si SAF aún no lo ve.
    fun offerExternalSize(size: Long) {
        val currentMax = externalSizeHint.get()
        // The hint only grows; smaller or equal offers are ignored.
        if (size > currentMax) {
            externalSizeHint.set(size)
        }
    }
    private suspend fun tailOnceAndMaybeSend(forceFirstSend: Boolean = false) {
        val docSize = file.length().coerceAtLeast(0L)
        // También aplicamos hint aquí para ser reactivos rápido
        val hintSize = externalSizeHint.get()
        val currentSize = maxOf(docSize, hintSize)

        if (currentSize <= lastSize) return
        lastGrowthMs = System.currentTimeMillis()
        idleNotified = false

        readDeltaIntoAgg(offset, currentSize)
        if (forceFirstSend) {
            trySendAgg(force = true)
        } else {
            trySendAggIfDue()
        }
        lastSize = offset
    }


    /**
     * Appends bytes from fromOffset up to toSize into agg through a fresh stream; on an open or
     * skip failure it returns without reading.
     */
    private fun readDeltaIntoAgg(fromOffset: Long, toSize: Long) {
        val toReadTotal = (toSize - fromOffset).coerceAtLeast(0L)
        if (toReadTotal == 0L) return

        Timber.tag("GFU").d("Leyendo delta: from=$fromOffset to=$toSize (total=$toReadTotal)")

        val inputStream = context.contentResolver.openInputStream(file.uri)
        if (inputStream == null) {
            Timber.tag("GFU").e("Failed to open input stream for $fileName (uri=${file.uri})")
            return
        }

        inputStream.use { input ->
            // Saltar hasta donde leímos la última vez
            try {
                // Each call opens a new stream at byte 0, so it must skip to fromOffset first.
                skipFully(input, fromOffset)
            } catch (e: Exception) {
                Timber.tag("GFU").e(e, "Error skipping to offset $fromOffset for $fileName")
                return
            }

            val src = input.source().buffer()
            var remaining = toReadTotal

            // Leer en partes del tamaño deseado
            while (remaining > 0L) {
                // Reads at most 64 KB at a time; a 150 KB delta is read as 64 + 64 + 22 KB.
                val toRead = minOf(chunkReadCap.toLong(), remaining).toInt()
                val data = try {
                    // What there is, up to toRead: the stream may end before the reported size.
                    src.request(toRead.toLong())
                    src.readByteArray(minOf(src.buffer.size, toRead.toLong()))
                } catch (e: Exception) {
                    Timber.tag("GFU").e(e, "Error reading bytes from $fileName")
                    break // Salir del bucle si hay error de lectura
                }
                if (data.isEmpty()) {
                    Timber.tag("GFU").w("Read 0 bytes from $fileName but expected $remaining more. Source exhausted?")
                    break
                }
                agg.write(data)
                remaining -= data.size
                // offset advances only by bytes actually appended to agg.
                offset += data.size
            }
        }
    }
    private suspend fun trySendAggIfDue() {
        if (agg.size == 0L) return
        val last = lastChunkAt.get()
        val now = System.currentTimeMillis()
        // Before any chunk has been sent, the spacing counts as met so the first send is not held
        // back.
        val timeSinceLast = if (last == 0L) chunkFlushIntervalMs else now - last
        if (timeSinceLast < chunkFlushIntervalMs) {
            return
        }
        trySendAgg()
    }

    private suspend fun trySendAgg(force: Boolean = false) {
        if (agg.size == 0L) {
            if (force) Timber.tag("GFU").d("trySendAgg(force=true) pero agg está vacío")
            return
        }
        val last = lastChunkAt.get()
        val now = System.currentTimeMillis()
        val timeSinceLast = if (last == 0L) 0L else now - last
        // Without force, a send needs 250 ms since the last successful chunk.
        if (!force && last != 0L && timeSinceLast < chunkFlushIntervalMs) {
            return
        }
        // Calcular cuánto enviar en esta request
        val toRead = minOf(agg.size, MAX_UPLOAD_SIZE)

        val chunkBytes = agg.readByteArray(toRead)
        val text = "text/plain".toMediaType()
        val bin = "application/octet-stream".toMediaType()
        // Confirmar qué se está preparando para envío
        Timber.tag("GFU").i("PREPARANDO CHUNK: file=$fileName size=${chunkBytes.size} aggPending=${agg.size} uploadOffset=$uploadOffset realOffset=${offset-agg.size-chunkBytes.size}")

        val pTenant = tenant.toRequestBody(text)
        val pAppId = installationId.toRequestBody(text)
        val pName = fileName.toRequestBody(text)
        // The offset sent is uploadOffset, the count of bytes accepted, not the read offset.
        val pOffset = uploadOffset.toString().toRequestBody(text)
        val part = MultipartBody.Part.createFormData(
            "chunk",
            "$fileName.${uploadOffset}.bin",
            chunkBytes.toRequestBody(bin)
        )

        val res = try {
            val startUpload = System.currentTimeMillis()
            Timber.tag("GFU").d("Ejecutando uploadChunk: offset=$uploadOffset size=${chunkBytes.size}")
            // Llamada principal de subida
            val response = service.uploadChunk(
                pTenant,
                pAppId,
                pName,
                pOffset,
                part
            )
            val took = System.currentTimeMillis() - startUpload
            Timber.tag("GFU").i("uploadChunk RECIBIDO. Took ${took}ms (size=${chunkBytes.size})")
            response
        } catch (e: CancellationException) {
            // The cut-off chunk goes back to the head of agg, so the closing flush sends it at the
            // same uploadOffset.
            val rest = agg.readByteArray()
            agg.write(chunkBytes).write(rest)
            // Propagar cancelación al caller (importante para Coroutines/Job)
            throw e
        } catch (e: Exception) {
            // Errores de red/servidor: NO reintentar, descartar chunk para liberar memoria
            Timber.tag("GFU").e(e, "Excepción enviando chunk size=${chunkBytes.size}. DESCARTANDO DATOS.")
            // Spaces the next attempt after a failed request.
            delay(retryDelayMs)
            return
        }

        if (res?.isSuccessful == true) {
            // Avanzar cursor de subida
            uploadOffset += chunkBytes.size.toLong()
            lastChunkAt.set(System.currentTimeMillis())

            // UI visual
            hasSentAtLeastOneChunk = true
            // getAndSet makes onFirstChunkSent fire once per activity cycle; the monitor clears
            // sendingVisible after 10 s of quiet, so the next success fires it again.
            val wasVisible = sendingVisible.getAndSet(true)
            if (!wasVisible) {
                onFirstChunkSent?.invoke()
            }
            context.ensureLogsStateActiveVisible()
        } else {
            val code = res?.code() ?: -1
            val errBody = res?.errorBody()?.string() ?: ""
            Timber.tag("GFU").w("uploadChunk ERROR $code: $errBody (size=${chunkBytes.size}). DESCARTANDO DATOS. Retry in ${retryDelayMs}ms")
            delay(retryDelayMs)
        }
    }


    @Throws(IOException::class)
    private fun skipFully(input: InputStream, bytesToSkip: Long) {
        var remaining = bytesToSkip
        while (remaining > 0L) {
            val skipped = input.skip(remaining)
            // skip can return 0 at end of stream; breaking here avoids looping forever, which may
            // leave the stream short of the target.
            if (skipped <= 0L) break
            remaining -= skipped
        }
    }
    // Inicia el monitor de inactividad corta (para ocultar el popup tras 10+ s idle)
    private fun startShortInactivityMonitor() {
        // Partir limpio
        lastChunkAt.set(0L)
        sendingVisible.set(false)

        // Job de observación que se cancela en stop()
        shortInactivityJob = CoroutineScope(Dispatchers.Default).launch {
            // Chequeo periódico leve; la cancelación efectiva sucede en stopShortInactivityMonitor()
            while (isActive && !stopRequested) {
                delay(1000L) // resolución suficiente para un umbral de 10 s
                val last = lastChunkAt.get()
                // Zero means no chunk has been sent since the monitor started.
                if (last != 0L) {
                    val idleShort = System.currentTimeMillis() - last
                    if (idleShort >= shortInactivityMs) {
                        // Ocultar popup si estaba visible por el último envío
                        if (sendingVisible.compareAndSet(true, false)) {
                            context.hideLogsStateImmediate()
                        }
                    }
                }
            }
        }
    }

    private fun stopShortInactivityMonitor() {
        shortInactivityJob?.cancel()
        shortInactivityJob = null
    }


    // Intenta descubrir manualmente el tamaño real saltándose DocumentFile (que a veces cachea)
    private fun checkRealSize(doc: DocumentFile): Long {
        try {
            context.contentResolver.openFileDescriptor(doc.uri, "r")?.use { descriptor ->
                return descriptor.statSize // Tamaño directo del FD, más confiable que DocumentFile.length()
            }
        } catch (e: Exception) {
            Timber.tag("GFU").w("Fallo al chequear tamaño real: ${e.message}")
        }
        return doc.length()
    }

    /**
     * Returns the number of bytes appended to agg and offset, or 0 when the stream cannot be
     * opened or read.
     */
    private fun attemptBlindRead(currentOffset: Long): Long {
        var totalRead = 0L
        val inputStream = try {
            context.contentResolver.openInputStream(file.uri)
        } catch (e: Exception) {
            Timber.tag("GFU").w("Blind read: error abriendo stream: ${e.message}")
            return 0L
        }
        if (inputStream == null) {
            Timber.tag("GFU").w("Blind read: inputStream es null")
            return 0L
        }
        inputStream.use { input ->
            try {
                skipFully(input, currentOffset)
                val src = input.source().buffer()

                // Leemos un chunk fijo (64KB) a ciegas
                val bytesToTry = chunkReadCap.toLong()
                val data = try {
                    // What there is, up to 64 KB: new bytes are usually fewer.
                    src.request(bytesToTry)
                    src.readByteArray(minOf(src.buffer.size, bytesToTry))
                } catch (e: Exception) {
                    ByteArray(0)
                }
                if (data.isNotEmpty()) {
                    agg.write(data)
                    offset += data.size
                    totalRead = data.size.toLong()
                }
            } catch (e: Exception) {
                Timber.tag("GFU").w("Blind read: error durante lectura: ${e.message}")
                return 0L
            }
        }
        return totalRead
    }
}
