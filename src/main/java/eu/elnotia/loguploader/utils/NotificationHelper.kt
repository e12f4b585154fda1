package eu.elnotia.loguploader.utils

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import eu.elnotia.loguploader.R

private const val ENABLE_HEADSUP_PRE_O = true

/** Runs the delayed hide of the logs state, which a new ON state cancels. */
private val logsStateHandler by lazy { Handler(Looper.getMainLooper()) }

/** Создаёт каналы (Android O+). Вызывать как можно раньше. */
fun Context.createNotifChannels() {
    // Channels exist only from API 26, so below that the builders set a priority on each
    // notification instead. Calling this again with the same ids does not reset the importance or
    // sound of a channel that already exists.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val sync = NotificationChannel(
        NotifIds.CHANNEL_SYNC, getString(R.string.ch_sync_name), NotificationManager.IMPORTANCE_LOW
    ).apply { description = getString(R.string.ch_sync_desc); setShowBadge(false) }
    // The alerts channel has high importance so its entries can pop up as heads-up banners.
    // setSound(null, null) keeps them silent.
    val alerts = NotificationChannel(
        NotifIds.CHANNEL_ALERTS, getString(R.string.ch_alerts_name), NotificationManager.IMPORTANCE_HIGH
    ).apply { description = getString(R.string.ch_alerts_desc); setShowBadge(false); setSound(null, null) }
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .apply { createNotificationChannel(sync); createNotificationChannel(alerts) }
}

/** Ongoing уведомление «выполняется загрузка…». progress:null => indeterminate. */
fun Context.buildUploadOngoing(text: String, progress: Int?): Notification {
    // The entry is ongoing, so the user cannot swipe it away. It stays until
    // showUploadBatchFinished replaces it under the same id or cancelUploadBatch removes it.
    val b = NotificationCompat.Builder(this, NotifIds.CHANNEL_SYNC)
        .setSmallIcon(R.drawable.ic_notification_small)
        .setContentTitle(getString(R.string.ntf_upload_title_progress))
        .setContentText(text)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false)
        .setGroup(NotifIds.GROUP_SYNC)

    // A null progress gives an indeterminate bar. Any other value is clamped to the 0..100 scale,
    // so 140 shows as 100 and -5 as 0.
    if (progress == null) b.setProgress(0, 0, true)
    else b.setProgress(100, progress.coerceIn(0, 100), false)

    // Before O there is no channel importance, so this priority stands in for the low-importance
    // sync channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        b.setPriority(NotificationCompat.PRIORITY_LOW)
    }
    return b.build()
}

/** Итог по загрузке (пакет): успех/ошибка. */
fun Context.buildUploadFinished(success: Boolean, summary: String): Notification {
    // A failure goes to the high-importance alerts channel so it can pop up. A success stays on
    // the quiet sync channel.
    val channelId = if (success) NotifIds.CHANNEL_SYNC else NotifIds.CHANNEL_ALERTS
    val b = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(if (success) R.drawable.ic_notification_small else android.R.drawable.stat_notify_error)
        .setContentTitle(if (success) getString(R.string.ntf_upload_title_done) else getString(R.string.ntf_upload_title_error))
        .setContentText(summary)
        .setAutoCancel(true)
        // A failure alerts even when it replaces the progress entry under the same id.
        .setOnlyAlertOnce(success)
        .setShowWhen(true)
        .setGroup(NotifIds.GROUP_SYNC)

    // Max 0 with indeterminate false removes the progress bar that the ongoing entry had when this
    // replaces it under ID_UPLOAD.
    b.setProgress(0, 0, false)

    if (!success && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        b.setPriority(NotificationCompat.PRIORITY_HIGH)
    }
    return b.build()
}

/** Суммарное уведомление (в группе). */
fun Context.buildUploadsSummary(
    title: String = getString(R.string.ntf_upload_summary_title),
    text: String  = getString(R.string.ntf_upload_summary_text)
): Notification =
    NotificationCompat.Builder(this, NotifIds.CHANNEL_SYNC)
        .setSmallIcon(R.drawable.ic_notification_small)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(true)
        .setGroup(NotifIds.GROUP_SYNC)
        .build()

/**
 * Posting under the fixed ID_UPLOAD replaces the previous entry in place. With setOnlyAlertOnce,
 * repeated calls update the bar silently.
 */
fun Context.showUploadBatchProgress(percent: Int?, label: String) {
    notify(NotifIds.ID_UPLOAD, buildUploadOngoing(label, percent)) // id = 1001
}

/**
 * Identical to showUploadBatchProgress. Both update the same single entry.
 */
fun Context.updateUploadBatchProgress(percent: Int?, label: String) {
    showUploadBatchProgress(percent, label)
}

/**
 * Reusing ID_UPLOAD turns the ongoing entry into the result instead of adding a second entry.
 */
fun Context.showUploadBatchFinished(success: Boolean, summary: String) {
    notify(NotifIds.ID_UPLOAD, buildUploadFinished(success, summary))
}

/**
 * Removes only the batch entry. The group summary posted under ID_UPLOAD_SUMMARY stays.
 */
fun Context.cancelUploadBatch() {
    cancelNotify(NotifIds.ID_UPLOAD)
}

/** Сборка состояния «Логи включены/выключены». */
fun Context.buildLogsState(started: Boolean): Notification {
    val b = NotificationCompat.Builder(this, NotifIds.CHANNEL_SYNC)
        .setSmallIcon(R.drawable.ic_notification_small)
        .setContentTitle(if (started) getString(R.string.ntf_logs_state_on_title)
        else getString(R.string.ntf_logs_state_off_title))
        .setContentText(if (started) getString(R.string.ntf_logs_state_on_text)
        else getString(R.string.ntf_logs_state_off_text))
        .setOnlyAlertOnce(true)
        .setOngoing(started)
        .setShowWhen(false)
        .setGroup(NotifIds.GROUP_SYNC)

    // ON shows an indeterminate bar. OFF clears it, and since it is not ongoing, the user can
    // swipe it away.
    if (started) b.setProgress(0, 0, true) else b.setProgress(0, 0, false)

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        b.setPriority(NotificationCompat.PRIORITY_LOW)
    }
    return b.build()
}

/** Короткий событийный баннер «Логи начались». */
fun Context.buildLogsStartedEvent(): Notification {
    // Without setOnlyAlertOnce, each post under ID_LOGS_EVENT alerts again, even when it replaces
    // the previous event.
    val b = NotificationCompat.Builder(this, NotifIds.CHANNEL_ALERTS)
        .setSmallIcon(R.drawable.ic_notification_small)
        .setContentTitle(getString(R.string.ntf_logs_started_title))
        .setContentText(getString(R.string.ntf_logs_started_text))
        .setAutoCancel(true)
        .setShowWhen(true)
        .setGroup(NotifIds.GROUP_SYNC)

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        b.setPriority(NotificationCompat.PRIORITY_HIGH)
        // The pattern is a 0 ms delay followed by 50 ms of vibration: a short buzz on versions
        // where no channel carries alert settings.
        b.setVibrate(longArrayOf(0, 50))
    }
    return b.build()
}


/** Короткий событийный баннер «Логи остановлены» с указанием причины. */
fun Context.buildLogsStoppedEvent(reasonText: String): Notification {
    // reasonText fills the format argument of the text resource.
    val b = NotificationCompat.Builder(this, NotifIds.CHANNEL_ALERTS)
        .setSmallIcon(R.drawable.ic_notification_small)
        .setContentTitle(getString(R.string.ntf_logs_stopped_title))
        .setContentText(getString(R.string.ntf_logs_stopped_text, reasonText))
        .setAutoCancel(true)
        .setShowWhen(true)
        .setGroup(NotifIds.GROUP_SYNC)

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        b.setPriority(NotificationCompat.PRIORITY_HIGH)
        b.setVibrate(longArrayOf(0, 50))
    }
    return b.build()
}

/** Группа для объединения всех уведомлений этой «ветки». */
fun Context.buildSyncGroupSummary(): Notification =
    NotificationCompat.Builder(this, NotifIds.CHANNEL_SYNC)
        .setSmallIcon(R.drawable.ic_notification_small)
        .setStyle(NotificationCompat.InboxStyle().setSummaryText(getString(R.string.app_name)))
        .setGroup(NotifIds.GROUP_SYNC)
        .setGroupSummary(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this, 0,
                packageManager.getLaunchIntentForPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        .apply { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) setPriority(NotificationCompat.PRIORITY_DEFAULT) }
        .build()

/**
 * The permission check comes first. On 13+ without the permission, nothing is posted, the summary
 * included, and the caller gets no signal of this.
 */
fun Context.notify(id: Int, n: Notification) {
    // На Android 13+ защита от отсутствия permission
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
    ) return

    val nm = NotificationManagerCompat.from(this)
    nm.notify(id, n)

    // Переиздаём групповой summary для уведомлений группы
    if (n.group == NotifIds.GROUP_SYNC) {
        // Every builder in this file sets GROUP_SYNC, so each successful post of one of them also
        // reposts the summary. That keeps the group bundled under it.
        nm.notify(NotifIds.ID_UPLOAD_SUMMARY, buildSyncGroupSummary())
    }
}
/**
 * Cancels only the given id. The group summary is not touched here.
 */
fun Context.cancelNotify(id: Int) = NotificationManagerCompat.from(this).cancel(id)

fun Context.showLogsStarted() {
    // Clears any delayed hide still queued by showLogsStopped. Otherwise the ON state posted below
    // would vanish when that timer fires. Only this file posts to this handler, so clearing
    // everything affects nothing else.
    logsStateHandler.removeCallbacksAndMessages(null)
    // The event banner and the state use separate ids, so the state can later be hidden without
    // removing the banner.
    notify(NotifIds.ID_LOGS_EVENT, buildLogsStartedEvent())
    notify(NotifIds.ID_LOGS_STATE, buildLogsState(true))
}

/**
 * Показывает короткий событийный баннер об остановке,
 * а затем по таймеру убирает и «состояние».
 */
fun Context.showLogsStopped(reasonText: String, autoHideMs: Long = 2500) {
    // 1) Событие «остановлено» с причиной (self-cancel при клике)
    notify(NotifIds.ID_LOGS_EVENT, buildLogsStoppedEvent(reasonText))

    // 2) Переводим «состояние» в ВЫКЛ
    notify(NotifIds.ID_LOGS_STATE, buildLogsState(false))

    // 3) Через N мс убираем «состояние» совсем, событие оставляем
    if (autoHideMs > 0) {
        // With the default 2500, the OFF state disappears 2.5 s later unless showLogsStarted or
        // ensureLogsStateActiveVisible clears the timer first. A value of 0 or less leaves the OFF
        // state until hideLogsStateImmediate is called. Earlier pending hides are not removed
        // here, so each call queues its own.
        logsStateHandler.postDelayed({
            // Runs on the main looper with the Context captured at the time of posting.
            cancelNotify(NotifIds.ID_LOGS_STATE)
        }, autoHideMs)
    }
}

/**
 * Does not clear a queued delayed hide. That timer still fires later, cancelling whatever is under
 * ID_LOGS_STATE at that moment.
 */
fun Context.hideLogsStateImmediate() = cancelNotify(NotifIds.ID_LOGS_STATE)

/** Рисует/обновляет «состояние» как ON. */
fun Context.ensureLogsStateActiveVisible() {
    // For the same reason as in showLogsStarted, a pending hide is dropped before the ON state is
    // redrawn, so the redrawn state is not cancelled by an old timer.
    logsStateHandler.removeCallbacksAndMessages(null)
    notify(NotifIds.ID_LOGS_STATE, buildLogsState(true)) // id фиксированный (1002)
}
