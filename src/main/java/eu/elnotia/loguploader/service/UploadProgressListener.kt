/*
 * Adds up the bytes sent for one upload and refreshes its ongoing notification only when 750 ms
 * have passed or the whole percentage changed. Counters live in Ref holders, so they are shared
 * with anything else holding them.
 */
package eu.elnotia.loguploader.service

import eu.elnotia.loguploader.utils.buildUploadOngoing
import eu.elnotia.loguploader.utils.notify

import kotlin.jvm.internal.Ref

/**
 * Progress listener that throttles updates and emits progress to the upload notification.
 */
private class UploadProgressListener(
    private val finished: Ref.BooleanRef,
    private val sent: Ref.LongRef,
    private val totalLen: Long,
    private val lastEmitMs: Ref.LongRef,
    private val lastPct: Ref.IntRef,
    private val service: LogUploadService,
    private val notifId: Int,
    private val fileName: String
) : (Long) -> Unit {

    override fun invoke(delta: Long) {
        // Once finished is set, late callbacks neither count bytes nor notify.
        if (finished.element) return
        sent.element += delta
        val now = System.currentTimeMillis()
        // Whole percent: 512 of 2048 bytes gives 25. It is -1 when the total length is zero or
        // negative.
        val pct = if (totalLen > 0) ((sent.element * 100) / totalLen).toInt() else -1
        if (now - lastEmitMs.element >= 750L || (pct >= 0 && pct != lastPct.element)) {
            lastEmitMs.element = now
            lastPct.element = pct
            service.notify(
                notifId,
                service.buildUploadOngoing(
                    if (pct >= 0) "$pct% · $fileName" else "Subiendo… · $fileName",
                    if (pct >= 0) pct else null
                )
            )
        }
    }
}
