package eu.elnotia.loguploader.uploader

import android.content.ContentResolver
import android.net.Uri

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * RequestBody que lee desde un Uri (ContentResolver) y reporta el progreso con onBytes(bytesLeídos).
 * Push streaming directo a la sink.
 */
class ProgressRequestBody(
    private val contentResolver: ContentResolver,
    private val uri: Uri,
    private val contentType: MediaType?,
    private val contentLength: Long,
    private val onBytes: (Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = contentLength // si no lo sabés, podés usar -1

    /**
     * Each call opens a fresh stream from the Uri, so the body can be written more than once.
     * onBytes then counts from the start again.
     */
    override fun writeTo(sink: BufferedSink) {
        contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalStateException("No se pudo abrir InputStream")
            val source = input.source()
            val buf = Buffer()
            val bufSize = DEFAULT_BUFFER.toLong()
            while (true) {
                // Reads at most 16 KiB into buf and returns -1 at end of stream. The write below
                // drains exactly those bytes, so buf starts empty on the next read.
                val read = source.read(buf, bufSize)
                if (read == -1L) break
                sink.write(buf, read)
                onBytes(read) // informamos progreso
            }
        }
    }

    companion object {
        private const val DEFAULT_BUFFER = 16 * 1024
    }
}
