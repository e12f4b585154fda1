/*
 * Runs a foreground service that watches a user-chosen SAF folder for .log and .txt files and
 * uploads them. A file that is still growing is streamed by a GrowingFileUploader kept in
 * activeUploaders. A file idle for 20 minutes, judged by watcher events or its last-modified time,
 * is finalized: its live uploader is stopped and the name goes once, through pendingSet, into
 * finalizedQueue. One worker coroutine drains that queue, gets a presigned URL and PUTs the whole
 * file, then marks it uploaded in prefs or requeues it. loadConfigAndStart must set token, tenant,
 * folder and authApiWithToken before uploads can work. A partial wake lock is held while any
 * uploader, scan or full upload is busy.
 */
package eu.elnotia.loguploader.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.getSystemService
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile

import eu.elnotia.loguploader.R
import eu.elnotia.loguploader.network.AuthApiService
import eu.elnotia.loguploader.network.NetworkModule
import eu.elnotia.loguploader.repository.AuthRepository
import eu.elnotia.loguploader.uploader.GrowingFileUploader
import eu.elnotia.loguploader.uploader.ProgressRequestBody
import eu.elnotia.loguploader.utils.NotifIds
import eu.elnotia.loguploader.utils.PreferencesManager
import eu.elnotia.loguploader.utils.buildUploadFinished
import eu.elnotia.loguploader.utils.buildUploadOngoing
import eu.elnotia.loguploader.utils.buildUploadsSummary
import eu.elnotia.loguploader.utils.cancelNotify
import eu.elnotia.loguploader.utils.notify
import eu.elnotia.loguploader.utils.showLogsStarted
import eu.elnotia.loguploader.utils.showLogsStopped

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import timber.log.Timber

/**
 * The service is both started, through onStartCommand, and bound, through LocalBinder, so
 * in-process clients can call startFolderWatcher and scanPendingOldFilesAndEnqueue directly.
 */
class LogUploadService : Service() {

    /**
     * CHANNEL_ID names the channel created in onCreate and used by the foreground notification,
     * and NOTIF_ID_SERVICE is the id passed to startForeground.
     */
    companion object {
        const val CHANNEL_ID = "log_upload_channel"
        const val NOTIF_ID_SERVICE = 999
    }

    // --- red / prefs / auth ---
    internal lateinit var prefs: PreferencesManager
    /**
     * prefs and authRepository are set in onCreate, but authApiWithToken is only checked for with
     * isInitialized in loadConfigAndStart. Reading it earlier, in startChunksUploaderFor or
     * uploadFileLocked, throws UninitializedPropertyAccessException.
     */
    internal lateinit var authRepository: AuthRepository
    internal lateinit var authApiWithToken: AuthApiService

    // --- ciclo de vida ---
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * A SupervisorJob keeps one failing child, such as a handleFileEvent launch, from cancelling
     * the worker, the idle loop or the URL collector. onDestroy cancels it, which stops them all.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    private val binder = LocalBinder()
    /**
     * This listener is kept in a field so the same instance can be removed in onDestroy. It
     * rereads the token from prefs, and uploaders read currentToken through a lambda, so they see
     * the new value.
     */
    private val tokenExpiredListener: () -> Unit = {
        serviceScope.launch { currentToken = prefs.getToken() }
    }

    /**
     * The flag is true from onCreate until onDestroy. enqueueFinalization, the worker loop and the
     * folder scan stop doing work once it turns false.
     */
    private val _serviceRunning = MutableStateFlow(false)
    val serviceRunning: StateFlow<Boolean> = _serviceRunning.asStateFlow()

    private var folderWatcherService: FolderWatcherService? = null

    // --- Uploaders en curso ---
    internal val activeUploaders = ConcurrentHashMap<String, GrowingFileUploader>()

    // --- Token, SAF y otros ajustes ---
    internal var currentToken = ""
    private var currentTenant = ""
    private var currentInstallationId = ""
    internal var currentFolderUriStr = ""
    internal var currentCustomBaseUrl = "https://api.example/fleet-api/"

    // --- Estados locales ---

    // Idle para considerar "completo" (20 min)
    private val FINALIZATION_IDLE_MS = 20L * 60 * 1000

    // Momento del último evento visto por archivo
    private val lastModifiedMap = ConcurrentHashMap<String, Long>()

    // Control de recursos de red/IO y cola final
    private val uploadMutex = Mutex()

    // Pendientes (finalizados)
    private val pendingMutex = Mutex()
    /**
     * pendingSet holds names queued for a full upload and not yet finished, guarded by
     * pendingMutex. It stops duplicate queueing, and its size serves as the in-flight count in
     * scanPendingOldFilesAndEnqueue.
     */
    private val pendingSet = mutableSetOf<String>()
    /**
     * This flag stays false until something is queued, so the summary notification cannot appear
     * before any upload happened.
     */
    private var hasEverQueuedUpload = false

    /**
     * The URI is carried so the worker can reopen the file with fromSingleUri without searching
     * the tree again.
     */
    private data class FinalizedUpload(val uri: Uri, val name: String)

    /**
     * The channel is unlimited, so trySend in enqueueFinalization and in the requeue paths never
     * fails for lack of capacity.
     */
    private val finalizedQueue = Channel<FinalizedUpload>(Channel.UNLIMITED)

    // Cliente de subida (sin interceptor de auth)
    internal val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor { message -> Timber.tag("LogUploadService").d(message) }.apply { level = HttpLoggingInterceptor.Level.BASIC })
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Escaneo de pendientes
    @Volatile private var lastScanMs = 0L
    /**
     * A scan that starts within 30 s of the last one finishing is skipped. Since lastScanMs starts
     * at 0, the first scan always passes this check.
     */
    private val MIN_SCAN_INTERVAL_MS = 30_000L // 30s
    /**
     * scanPendingOldFilesAndEnqueue returns early when pendingSet already holds 10 or more names.
     */
    private val MAX_INFLIGHT = 10
    @Volatile private var scanningInProgress = false


    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        Timber.tag("LogUploadService").i("onCreate")
        prefs = PreferencesManager(applicationContext)
        authRepository = AuthRepository(applicationContext, prefs)

        // WakeLock básico
        val pm = getSystemService<PowerManager>()
        // The lock is not reference counted, so one release frees it however many times acquire
        // ran. acquireWakeLock also skips acquire when the lock is already held.
        wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LogUploader::UploadWakeLock")
        wakeLock?.setReferenceCounted(false)

        // Canal Notif
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = getSystemService<NotificationManager>()
            val ch = NotificationChannel(CHANNEL_ID, "Log Upload Service", NotificationManager.IMPORTANCE_LOW)
            nm?.createNotificationChannel(ch)
        }

        NetworkModule.addTokenExpiredListener(tokenExpiredListener)

        _serviceRunning.value = true

        // The worker starts before onStartCommand loads the token. Items it receives meanwhile
        // wait in its token loop instead of being sent without a token.
        startUploadWorker()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.tag("LogUploadService").i("onStartCommand")
        // startForeground runs right away on the main thread, while config loading happens later
        // on the IO scope.
        startForeground(NOTIF_ID_SERVICE, buildForegroundNotification())
        serviceScope.launch {
            loadConfigAndStart()
        }
        // With START_STICKY the system restarts the service after killing it, and onStartCommand
        // then reloads the config.
        return START_STICKY
    }

    private fun buildForegroundNotification(): Notification {
        val largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.icon)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Log Uploader Service")
            .setContentText("Monitoring logs in background...")
            .setSmallIcon(R.mipmap.logo_notificaciones)
            .setLargeIcon(largeIcon)
            .setOngoing(true)
            .build()
    }

    /**
     * This never returns normally once the permission check passes. collectLatest keeps collecting
     * customBaseUrlFlow until serviceScope is cancelled. If the folder's persisted read permission
     * is gone, it clears the saved folder, shows a stopped notice and stops the service.
     */
    private suspend fun loadConfigAndStart() {
        currentToken = prefs.getToken()
        currentTenant = prefs.getTenant()
        currentInstallationId = prefs.getOrCreateInstallationId()
        currentFolderUriStr = prefs.getFolderUri()?.toString() ?: ""

        if (currentFolderUriStr.isNotBlank()) {
            val uri = currentFolderUriStr.toUri()
            // Any exception from reading persistedUriPermissions counts as no permission.
            val hasPerm = try {
                contentResolver.persistedUriPermissions
                    .any { it.uri == uri && it.isReadPermission }
            } catch (_: Exception) { false }

            if (!hasPerm) {
                Timber.tag("LogUploadService").e("Permiso de URI perdido: $currentFolderUriStr")
                prefs.saveFolderUri(Uri.EMPTY)
                currentFolderUriStr = ""

                showLogsStopped(getString(R.string.reason_permission_lost))

                stopSelf()
                return
            }
        }

        // Base URL dinámica; the first URL builds the API even when it equals the initial one.
        prefs.customBaseUrlFlow.collectLatest { customUrl ->
            if (customUrl != currentCustomBaseUrl || !::authApiWithToken.isInitialized) {
                onCustomBaseUrlChanged(customUrl)
            }
        }
    }

    // --------- CARPETA (watcher) ----------
    fun startFolderWatcher() {
        // A second call does nothing while a watcher exists, so events are never delivered twice.
        if (folderWatcherService != null) return
        val safUri = currentFolderUriStr.toUri()

        // Only .log and .txt names pass. FileCreated sends -1 as "no size", while FileModified
        // sends newSize, which handleFileEvent forwards only when it is above zero.
        folderWatcherService = FolderWatcherService(
            this,
            null,
            safUri,
            object : FolderWatcherCallback {
                override fun onEvent(event: FolderWatcherEvent) {
                    when (event) {
                        is FolderWatcherEvent.FileCreated -> {
                            if (!event.name.endsWith(".log") && !event.name.endsWith(".txt")) return
                            serviceScope.launch { handleFileEvent(event.name, -1) }
                        }
                        is FolderWatcherEvent.FileModified -> {
                            if (!event.name.endsWith(".log") && !event.name.endsWith(".txt")) return
                            serviceScope.launch { handleFileEvent(event.name, event.newSize) }
                        }
                    }
                }
            }
        )
        folderWatcherService?.startWatching()
        Timber.tag("LogUploadService").i("FolderWatcher iniciado.")

        // Every 30 s, a file whose last event is more than 1,200,000 ms old and that still has an
        // uploader gets finalized. So finalization lands at most about 30 s after the 20-minute
        // mark. Entries stay in lastModifiedMap, but the activeUploaders check skips files already
        // finalized.
        serviceScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(30_000)
                val now = System.currentTimeMillis()
                // Si un archivo no se movió por 20 minutos, lo finalizamos
                val toFinalize = lastModifiedMap
                    .filter { (name, ts) -> (now - ts) > FINALIZATION_IDLE_MS && activeUploaders.containsKey(name) }
                    .keys

                toFinalize.forEach { name ->
                    Timber.tag("LogUploadService").i("Inactividad > ${FINALIZATION_IDLE_MS/1000}s → finalizando $name")
                    finalizeFile(name)
                }
            }
        }
    }

    // Recibe eventos del watcher
    internal suspend fun handleFileEvent(fileName: String, sizeHint: Long = -1) {
        // Names already recorded as uploaded are ignored for good.
        if (prefs.uploadedFilesFlow.first().contains(fileName)) return

        val safUri = currentFolderUriStr.toUri()
        val rootSafFolder = DocumentFile.fromTreeUri(this, safUri)
        if (rootSafFolder == null) {
            Timber.tag("LogUploadService").e("Root folder is null for URI: $currentFolderUriStr")
            return
        }

        val doc = rootSafFolder.findFile(fileName) ?: run {
            Timber.tag("LogUploadService").e("File not found via SAF: $fileName")
            return
        }

        // The timestamp is set before any branch, so the idle loop measures from this event even
        // if the file is then finalized or queued.
        lastModifiedMap[fileName] = System.currentTimeMillis()

        // Finaliza uploader anterior si era otro archivo
        val curr = activeUploaders.keys.firstOrNull()
        // Only the first key is compared. Any event for a different file finalizes the current
        // one, which keeps the service to roughly one live uploader.
        if (curr != null && curr != fileName) {
            Timber.tag("LogUploadService").i("Nuevo archivo ($fileName). Finalizando $curr…")
            finalizeFile(curr)
        }

        // Uploader vivo
        if (activeUploaders.containsKey(fileName)) {
            // An uploader flagged stopRequested is dropped and replaced below. Otherwise the event
            // only passes a positive size hint to the running uploader.
            val existing = activeUploaders[fileName]
            if (existing?.stopRequested == true) {
                existing.stop()
                activeUploaders.remove(fileName)
            } else {
                if (sizeHint > 0) existing?.offerExternalSize(sizeHint)
                return
            }
        }

        // Si ya es viejo por last_modified, completo directo
        if (isOldFile(doc)) {
            // A file already idle past the limit skips streaming and goes straight to the
            // full-upload queue.
            enqueueFinalization(doc, fileName)
        } else {
            startChunksUploaderFor(doc, fileName)
        }
    }

    /**
     * For example, lastModified 25 minutes ago gives 1,500,000 > 1,200,000, so the result is true.
     * A value of 0 or less means the time is unknown and returns false.
     */
    private fun isOldFile(doc: DocumentFile, now: Long = System.currentTimeMillis()): Boolean {
        val last = doc.lastModified()
        if (last <= 0L) return false // sin timestamp confiable, mejor seguir el flujo alive
        return (now - last) > FINALIZATION_IDLE_MS
    }


    /**
     * The lambdas passed in do four jobs: the first reads currentToken at call time, so refreshed
     * tokens reach the uploader; the next shows the started notice; the next launches
     * finalizeFile; and the last drops the entry and rechecks the wake lock.
     */
    private fun startChunksUploaderFor(
        doc: DocumentFile,
        fileName: String
    ) {
        if (activeUploaders.containsKey(fileName)) {
            Timber.tag("LogUploadService").d("Uploader already active for $fileName")
            return
        }

        Timber.tag("LogUploadService").i("Iniciando uploader para $fileName (length=${doc.length()})")

        val uploader = GrowingFileUploader(
            this,
            currentTenant,
            currentInstallationId,
            doc,
            fileName,
            authApiWithToken,
            { currentToken },
            {
                showLogsStarted()
            },
            {
                serviceScope.launch {
                    finalizeFile(fileName)
                }
            },
            {
                Timber.tag("LogUploadService").w("Uploader reportó fallo para $fileName")

                // Removing the entry lets a later event or scan start a fresh uploader for the
                // same name.
                activeUploaders.remove(fileName)
                serviceScope.launch { checkReleaseWakeLock() }
            }
        )

        // The uploader is registered before it starts, so checkReleaseWakeLock sees it as active.
        // putIfAbsent keeps a concurrent event for the same name from starting a second one.
        if (activeUploaders.putIfAbsent(fileName, uploader) != null) return
        uploader.startUploading()
        acquireWakeLock()
    }

    /**
     * If the folder or file can no longer be found, it returns without touching the uploader.
     * Otherwise it stops the live stream, shows a stopped notice, rechecks the wake lock and
     * queues the whole file for a full upload.
     */
    private suspend fun finalizeFile(fileName: String) {
        val safUri = currentFolderUriStr.toUri()
        val root = DocumentFile.fromTreeUri(this, safUri) ?: return
        val doc = root.findFile(fileName) ?: return

        activeUploaders.remove(fileName)?.apply {
            stopRequested = true
            stop()
            Timber.tag("LogUploadService").i("Finalizando uploader manual para: $fileName")
            showLogsStopped(getString(R.string.reason_manual))
        }

        // The lock is rechecked before queueing because the full upload takes the lock again
        // itself in uploadFile.
        checkReleaseWakeLock()
        enqueueFinalization(doc, fileName)
    }

    // Enqueue de completos
    private suspend fun enqueueFinalization(
        doc: DocumentFile,
        fileName: String
    ) {
        // Nothing is queued after onDestroy has cleared the running flag.
        if (!_serviceRunning.value) return

        // A name already in pendingSet is dropped. The worker removes it only after a successful
        // upload or when it cannot open the file, so failed files are never queued twice.
        val shouldEnqueue = pendingMutex.withLock {
            if (fileName in pendingSet) {
                false
            } else {
                pendingSet += fileName
                hasEverQueuedUpload = true
                true
            }
        }
        if (!shouldEnqueue) return

        Timber.tag("LogUploadService").i("Encolando subida completa: $fileName")
        finalizedQueue.trySend(FinalizedUpload(doc.uri, fileName))
    }


    // El worker que procesa la cola de completos
    private fun startUploadWorker() {
        // This is the only consumer, so full uploads run one at a time; uploadMutex serializes
        // them as well.
        serviceScope.launch(Dispatchers.IO) {
            while (isActive && _serviceRunning.value) {
                // receive suspends until an item arrives, so the loop condition is checked again
                // only after each item. Stopping therefore relies on onDestroy cancelling the
                // scope.
                val next = finalizedQueue.receive()

                // Espera el token hasta 60 s.
                var waitedSec = 0
                val maxWaitSec = 60
                // For example, if the token stays blank for 60 s, waitedSec reaches 60 and the
                // item is sent to the tail of the queue. The loop then goes on after 1 s.
                while (currentToken.isBlank() && isActive && _serviceRunning.value && waitedSec < maxWaitSec) {
                    delay(1000)
                    waitedSec++
                }

                // Si se está deteniendo, termina; si aún no hay token, reencola y continúa el loop.
                if (currentToken.isBlank() || !_serviceRunning.value) {
                    if (!_serviceRunning.value) return@launch
                    finalizedQueue.trySend(next)
                    delay(1000)
                    continue
                }

                val doc = DocumentFile.fromSingleUri(this@LogUploadService, next.uri)
                if (doc == null) {
                    // Archivo ya no existe → limpia de pendingSet para no “bloquear”
                    pendingMutex.withLock { pendingSet.remove(next.name) }
                    // After removal the name can be queued again by a later scan or event.
                    continue
                }

                val ok = uploadFile(doc, next.name)
                if (ok) {
                    // Marking the name makes handleFileEvent and scans skip it from now on.
                    prefs.markFileAsUploaded(next.name)

                    val (becameEmpty, hadUploads) = pendingMutex.withLock {
                        pendingSet.remove(next.name)
                        pendingSet.isEmpty() to hasEverQueuedUpload
                    }

                    // Summary si vaciamos la cola y ya no hay uploaders activos
                    if (becameEmpty && activeUploaders.isEmpty() && hadUploads) {
                        // The summary appears only when pendingSet has just emptied, no live
                        // uploader remains and something was queued at least once.
                        notify(
                            NotifIds.ID_UPLOAD_SUMMARY,
                            buildUploadsSummary()
                        )
                    }
                } else {
                    // Falló: re-enqueue y backoff sin terminar el loop.
                    finalizedQueue.trySend(next)
                    // The failed item goes to the tail of the queue and keeps its name in
                    // pendingSet, so it cannot be queued twice while waiting.
                    delay(2000)
                }
            }
        }
    }


    // Subida completa de un archivo (con notificación en el servicio)
    private suspend fun uploadFile(file: DocumentFile, name: String): Boolean {
        // The lock is taken before waiting for uploadMutex. The finally block runs after the mutex
        // is released, so the check can see it unlocked.
        acquireWakeLock()
        return try {
            uploadMutex.withLock { uploadFileLocked(file, name) }
        } finally {
            checkReleaseWakeLock()
        }
    }

    /**
     * Two steps: ask authApiWithToken for a presigned URL, then PUT the file's bytes there. It
     * returns false on a non-successful response, a missing URL or any exception. Each of these,
     * except a missing URL, posts a failure notice that is cancelled 2.5 s later.
     */
    private suspend fun uploadFileLocked(file: DocumentFile, name: String): Boolean {
        try {
            // 1) presigned URL
            val genResp = authApiWithToken.generatePresignedUrl(currentTenant, name)

            if (!genResp.isSuccessful) {
                notify(NotifIds.ID_UPLOAD, buildUploadFinished(false, "(${genResp.code()}) ${genResp.message()}"))
                Handler(Looper.getMainLooper()).postDelayed({ cancelNotify(NotifIds.ID_UPLOAD) }, 2500)
                return false
            }
            // A null body or URL returns false without a notification.
            val url = genResp.body()?.url ?: return false

            // 2) Notificación inicial
            val totalLen = file.length().coerceAtLeast(0L)

            // A length of 0 means the size is unknown, so the notification shows an indeterminate
            // bar instead of 0%.
            val startText =
                if (totalLen > 0) "0% · $name"
                else "Subiendo… · $name"

            notify(NotifIds.ID_UPLOAD, buildUploadOngoing(startText, if (totalLen > 0) 0 else null))

            // 3) Body con progreso a UI
            var written = 0L
            var lastProgressTs = 0L
            var lastPctShown = -1
            var putDone = false

            // The callback adds each reported byte count to written. It updates the notice at most
            // once every 500 ms, and only when the percent changes. For example, totalLen
            // 1,000,000 and written 250,000 give 25.
            val contentBody = ProgressRequestBody(
                contentResolver,
                file.uri,
                "application/octet-stream".toMediaType(),
                totalLen
            ) { sent ->
                written += sent
                // After putDone turns true, late callbacks stop posting progress that would
                // overwrite the final state.
                if (!putDone) {
                    val now = System.currentTimeMillis()
                    if ((now - lastProgressTs) >= 500) {
                        lastProgressTs = now
                        val pct = if (totalLen > 0) ((written * 100) / totalLen).toInt().coerceIn(0, 100) else -1
                        if (pct != lastPctShown) {
                            lastPctShown = pct
                            Handler(Looper.getMainLooper()).post {
                                val ui = if (pct >= 0) "$pct% · $name" else "Subiendo… · $name"
                                notify(NotifIds.ID_UPLOAD, buildUploadOngoing(ui, if (pct >= 0) pct else null))
                            }
                        }
                    }
                }
            }

            val putReq = Request.Builder().url(url).put(contentBody).build()
            // execute blocks until the response headers arrive, so it runs on the IO dispatcher.
            val putResp = withContext(Dispatchers.IO) { okHttpClient.newCall(putReq).execute() }
            putDone = true
            // Closing frees the connection. isSuccessful and code come from the status line, which
            // stays readable after close.
            putResp.close()

            return if (putResp.isSuccessful) {
                Handler(Looper.getMainLooper()).post { cancelNotify(NotifIds.ID_UPLOAD) }
                true
            } else {
                notify(NotifIds.ID_UPLOAD, buildUploadFinished(false, "(${putResp.code})"))
                Handler(Looper.getMainLooper()).postDelayed({ cancelNotify(NotifIds.ID_UPLOAD) }, 2500)
                false
            }

        } catch (e: Exception) {
            notify(NotifIds.ID_UPLOAD, buildUploadFinished(false, e.message ?: "Error"))
            Handler(Looper.getMainLooper()).postDelayed({ cancelNotify(NotifIds.ID_UPLOAD) }, 2500)
            return false
        }
    }


    /**
     * Lists the folder's .log and .txt files oldest first, so older logs are queued first. It
     * skips names that are uploaded, active or pending. Old files are queued for a full upload and
     * recent ones get a live uploader. The work is throttled by MIN_SCAN_INTERVAL_MS and guarded
     * by scanningInProgress.
     */
    suspend fun scanPendingOldFilesAndEnqueue() = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()

        // For example, a call 10 s after the last scan finished returns here without setting
        // lastScanMs.
        if (scanningInProgress || (now - lastScanMs) < MIN_SCAN_INTERVAL_MS) return@withContext

        // The limit is checked once, before scanning, so queueing during the scan can push
        // pendingSet past 10.
        val running = pendingMutex.withLock { pendingSet.size } // "inflight"
        if (running >= MAX_INFLIGHT) return@withContext

        scanningInProgress = true
        try {
            val uriStr = currentFolderUriStr
            if (uriStr.isBlank()) return@withContext

            val root = DocumentFile
                .fromTreeUri(this@LogUploadService, uriStr.toUri()) ?: return@withContext

            // The uploaded names are read once, as a snapshot for the whole scan.
            val uploaded = prefs.uploadedFilesFlow.first() // ya subidos

            root.listFiles()
                .asSequence()
                .filter { it.isFile && (it.name?.let { n -> n.endsWith(".log") || n.endsWith(".txt") } == true) }
                .sortedBy { it.lastModified() }
                .forEach { doc ->
                    ensureActive()
                    // This returns from withContext, and the finally block still resets the flag
                    // and the timestamp.
                    if (!_serviceRunning.value) return@withContext

                    val name = doc.name ?: return@forEach
                    if (name in uploaded) return@forEach
                    if (activeUploaders.containsKey(name)) return@forEach

                    val inPending = pendingMutex.withLock { name in pendingSet }
                    if (inPending) return@forEach

                    // Every file is compared against the same now taken at the start of the scan.
                    if (isOldFile(doc, now)) {
                        enqueueFinalization(doc, name)
                    } else {
                        startChunksUploaderFor(doc, name)
                    }
                }
        } finally {
            // This runs on every exit after the flag is set, including the early returns for a
            // blank or unreadable folder.
            lastScanMs = System.currentTimeMillis()
            scanningInProgress = false
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        val reason = getString(R.string.reason_swipe)
        Timber.tag("LogUploadService").i("onTaskRemoved - Deteniendo servicio. Motivo: $reason")
        // Swiping the app away from recents stops the service and shows why.
        showLogsStopped(reason)
        stopSelf()
    }

    override fun onDestroy() {
        // The scope is cancelled first, so the worker, the idle loop and the URL collector stop
        // before the state is torn down.
        serviceJob.cancel()
        super.onDestroy()
        NetworkModule.removeTokenExpiredListener(tokenExpiredListener)

        _serviceRunning.value = false

        folderWatcherService?.stopWatching()
        activeUploaders.values.forEach { it.stop() }
        activeUploaders.clear()
        wakeLock?.release()
    }

    // --- WakeLock helpers ---
    private fun acquireWakeLock() {
        // The isHeld check keeps repeated calls from acquiring again. The lock is taken without a
        // timeout and stays until checkReleaseWakeLock or onDestroy frees it.
        wakeLock?.let { if (!it.isHeld) it.acquire() }
    }
    /**
     * A full-queue upload counts while it holds uploadMutex; uploadFile releases after it.
     */
    fun checkReleaseWakeLock() {
        // All three must be idle. For example, one live uploader keeps the lock held even when the
        // queue is empty.
        if (activeUploaders.isEmpty() && !scanningInProgress && !uploadMutex.isLocked) {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }
    }

    /**
     * In-process clients get the service instance directly from the binder, with no IPC.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LogUploadService = this@LogUploadService
    }
}
