/*
 * Plays a listener's live room audio as a foreground service that is controlled only through
 * intents built by the companion helpers. A start intent checks the provider's credentials and
 * tears down any earlier playback. It then starts either an HLS player, whose token is refreshed
 * every ten minutes, or a RealtimeKit session, and publishes status to a process-wide StateFlow
 * and to the ongoing notification. A user-stop intent silences audio at once, persists the leave
 * in a queue, retries the backend leave and then emits a stop request before letting the service
 * stop. Service fields are touched on the main thread, and background coroutines hand results back
 * through mainHandler.
 */
package com.selbelia.spring.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.selbelia.spring.MainActivity
import com.selbelia.spring.model.LiveMediaProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Foreground service that owns listener playback.
 */
class LiveListenerPlaybackService : Service() {
    /**
     * Returns null so the service can only be started, never bound; all control arrives through
     * onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * SupervisorJob keeps one failed child, such as a token refresh or a leave, from cancelling
     * the others; onDestroy cancels them all together.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(serviceJob + Dispatchers.IO)
    private lateinit var backendRepository: SpringBackendRepository
    private lateinit var leaveQueue: LiveListenerLeaveQueue
    private var player: LiveHlsAudioPlayer? = null
    private var realtimeKitSession: LiveRealtimeKitAudioSession? = null
    /**
     * Job that stops the last RealtimeKit session; later session starts and leave requests join it
     * so they never overlap that shutdown.
     */
    private var realtimeKitCleanup: Job? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tokenRefreshJob: Job? = null
    private var activeSessionId: String? = null
    /**
     * The pending stop fields name the session whose leave is still in flight, so the finish step
     * can tell whether a newer stop has replaced it.
     */
    private var pendingStopSessionId: String? = null
    private var pendingStopRoomId: String? = null
    private var activeRoomId: String? = null
    private var playbackBaseUrl: String? = null
    private var playbackUseExoPlayer = true
    /**
     * Latest start ID from a stop that arrived while a leave was pending; passing it to
     * stopSelfResult lets the service actually stop, because older IDs no longer match.
     */
    private var pendingStopStartId: Int? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        backendRepository = SpringBackendRepository(applicationContext)
        leaveQueue = LiveListenerLeaveQueue(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Live audio",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps listener audio playing while Spring is in the background."
                setSound(null, null)
                enableVibration(false)
            }
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the service is not recreated after being killed and
     * a lost session is left to the leave queue.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> return startPlayback(intent, startId)
            ACTION_USER_STOP -> {
                val requestedRoomId = intent.getStringExtra(EXTRA_ROOM_ID)
                val requestedSessionId = intent.getStringExtra(EXTRA_SESSION_ID)
                // Stop requests that don't name the active room and session are ignored; a stale
                // notification action for an earlier session must not end the current one.
                if (
                    activeRoomId == null ||
                    requestedRoomId != activeRoomId ||
                    requestedSessionId != activeSessionId
                ) {
                    // With nothing playing, a stop either rides on the leave still in flight by
                    // recording its start ID, or stops the service right away; with other playback
                    // active it is ignored.
                    if (activeRoomId == null) {
                        if (pendingStopSessionId != null) pendingStopStartId = startId
                        else stopSelfResult(startId)
                    }
                    return START_NOT_STICKY
                }
                val roomId = activeRoomId
                val sessionId = activeSessionId
                // Reachable when the request and the active playback both carry no session ID;
                // with no ID there is nothing to queue, so playback is simply torn down.
                if (roomId == null || sessionId == null) {
                    Log.e(TAG, "Cannot leave listener session without its room and session IDs")
                    stopPlayback()
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                }
                pendingStopRoomId = roomId
                pendingStopSessionId = sessionId
                pendingStopStartId = startId
                // Stop audio right away, then queue and send the leave in the background so the repair
                // queue still holds the exact session if the request does not go through.
                stopPlayback(removeForeground = false)
                serviceScope.launch {
                    // Waits for the RealtimeKit stop that stopPlayback just launched, so the leave
                    // reaches the backend only after the media session is closed.
                    realtimeKitCleanup?.join()
                    try {
                        // A failure to persist is only logged, because the live leave attempt
                        // below still runs.
                        leaveQueue.enqueue(roomId, sessionId)
                    } catch (error: Exception) {
                        Log.e(TAG, "Could not persist pending Live leave request", error)
                    }
                    var left = false
                    // Runs on the main thread, where the pending fields are written. It reads left
                    // at run time, and left is already set because the post happens in finally.
                    val finish = Runnable {
                        _userStopRequests.tryEmit(ListenerPlaybackStopRequest(roomId, sessionId, left))
                        // A newer stop for another session overwrites these fields, and then this
                        // finish only emits its request. If a new playback started meanwhile,
                        // activeRoomId is set and the service keeps running.
                        if (pendingStopRoomId == roomId && pendingStopSessionId == sessionId) {
                            val serviceStartId = pendingStopStartId ?: startId
                            pendingStopRoomId = null
                            pendingStopSessionId = null
                            pendingStopStartId = null
                            if (activeRoomId == null) {
                                ServiceCompat.stopForeground(
                                    this@LiveListenerPlaybackService,
                                    ServiceCompat.STOP_FOREGROUND_REMOVE,
                                )
                                stopSelfResult(serviceStartId)
                            }
                        }
                    }
                    // CancellationException is rethrown so service cancellation still ends the
                    // coroutine; finish is posted even then, reporting left as false.
                    try { left = leaveListenerSession(roomId, sessionId) } catch (error: CancellationException) { throw error } catch (error: Exception) {
                        Log.e(TAG, "Could not leave Live listener session", error)
                    } finally { mainHandler.post(finish) }
                }
                return START_NOT_STICKY
            }
            else -> {
                Log.e(TAG, "Ignoring listener playback service request with no recognized action")
                stopSelfResult(startId)
                return START_NOT_STICKY
            }
        }
    }

    override fun onDestroy() {
        stopPlayback()
        // Cancelling the scope aborts refresh loops and any leave still retrying, while the
        // RealtimeKit cleanup runs in its own scope and is unaffected.
        serviceJob.cancel()
        super.onDestroy()
    }

    private fun startPlayback(intent: Intent, startId: Int): Int {
        // Blank extras count as missing, so an empty room ID, session ID or base URL rejects the
        // request below.
        val roomId = intent.getStringExtra(EXTRA_ROOM_ID)?.takeIf { it.isNotBlank() }
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID)?.takeIf { it.isNotBlank() }
        val baseUrl = intent.getStringExtra(EXTRA_BASE_URL)?.takeIf { it.isNotBlank() }
        // An unknown or unparsable provider value becomes null instead of throwing, and the
        // request is rejected.
        val mediaProvider = runCatching {
            LiveMediaProvider.fromBackend(intent.getStringExtra(EXTRA_PROVIDER))
        }.getOrNull()
        val mediaAuthToken = intent.getStringExtra(EXTRA_MEDIA_AUTH_TOKEN)?.takeIf { it.isNotBlank() }
        // The ECHO path reads the access token from the stored backend session rather than from
        // the intent.
        val accessToken = backendRepository.session.accessToken?.takeIf { it.isNotBlank() }
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val djName = intent.getStringExtra(EXTRA_DJ_NAME).orEmpty()
        if (
            roomId == null ||
            sessionId == null ||
            mediaProvider == null ||
            (mediaProvider == LiveMediaProvider.ECHO && (baseUrl == null || accessToken == null)) ||
            (mediaProvider == LiveMediaProvider.REALTIMEKIT && mediaAuthToken == null)
        ) {
            // Each provider needs its own credentials; a request without them cannot start playback.
            Log.e(TAG, "Listener start request is missing explicit media provider or provider credentials")
            // A foreground-service start must reach startForeground before the service stops.
            startInForeground(buildNotification(roomId.orEmpty(), sessionId.orEmpty(), title, djName, LiveAudioPlaybackStatus.FAILED))
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        // Repeating a start for the same healthy session is a no-op. Only ECHO assigns player, so
        // a repeated REALTIMEKIT start always restarts the session.
        if (
            activeRoomId == roomId &&
            activeSessionId == sessionId &&
            player != null &&
            playbackState.value.status != LiveAudioPlaybackStatus.FAILED
        ) return START_NOT_STICKY

        // Clears any earlier playback, including a different room, before the new IDs are
        // recorded; stopPlayback resets activeRoomId and activeSessionId.
        stopPlayback()
        activeRoomId = roomId
        activeSessionId = sessionId
        _playbackState.value = LiveListenerPlaybackState(
            roomId = roomId,
            title = title,
            djName = djName,
            status = LiveAudioPlaybackStatus.CONNECTING,
            sessionId = sessionId,
        )
        // The service enters the foreground before any asynchronous work, with a CONNECTING
        // notification.
        startInForeground(buildNotification(roomId, sessionId, title, djName, LiveAudioPlaybackStatus.CONNECTING))
        acquireWakeLock()

        // Retain the endpoint and preference before the first asynchronous boundary so activation
        // refresh can update the mounted playback service instead of silently swapping engines.
        playbackBaseUrl = baseUrl
        // The flag defaults to true when the extra is absent.
        playbackUseExoPlayer = intent.getBooleanExtra(EXTRA_USE_EXO_PLAYER, true)
        tokenRefreshJob?.cancel()
        // Only ECHO gets a refresh loop. It loops until cancelled, waking every 10 * 60 * 1_000 =
        // 600,000 ms, that is ten minutes.
        tokenRefreshJob = if (mediaProvider == LiveMediaProvider.ECHO) serviceScope.launch {
            while (true) {
                delay(10 * 60 * 1_000L)
                try {
                    val session = backendRepository.refreshSession()
                    // Read before posting; stopPlayback nulls it, so a refresh that finishes after
                    // a stop skips the update.
                    val refreshedBaseUrl = playbackBaseUrl
                    mainHandler.post {
                        if (activeRoomId == roomId && activeSessionId == sessionId && refreshedBaseUrl != null) {
                            // The ExoPlayer path swaps the token in place, while the other engine
                            // is restarted through play with the refreshed token.
                            if (playbackUseExoPlayer) player?.updateAccessToken(session.accessToken)
                            else player?.play(
                                baseUrl = refreshedBaseUrl,
                                roomId = roomId,
                                accessToken = session.accessToken,
                                sessionId = sessionId,
                                useExo = false,
                                currentAccessToken = {
                                    backendRepository.session.accessToken ?: session.accessToken
                                },
                            ) { status -> updatePlaybackStatus(roomId, title, djName, status) }
                        }
                        // Only the playback session that launched this refresh receives its token.
                    }
                } catch (error: Exception) {
                    // A failed refresh is only logged, and the loop tries again ten minutes later.
                    Log.w(TAG, "Could not refresh Live HLS access token", error)
                }
            }
        } else null

        when (mediaProvider) {
            LiveMediaProvider.ECHO -> {
                val newPlayer = LiveHlsAudioPlayer(applicationContext)
                newPlayer.play(
                    baseUrl = requireNotNull(baseUrl),
                    roomId = roomId,
                    accessToken = requireNotNull(accessToken),
                    sessionId = sessionId,
                    useExo = playbackUseExoPlayer,
                    currentAccessToken = {
                        backendRepository.session.accessToken ?: requireNotNull(accessToken)
                    },
                ) { status ->
                    updatePlaybackStatus(roomId, title, djName, status)
                }
                // Assigned only after play is called; the duplicate check in startPlayback looks
                // for this field.
                player = newPlayer
            }
            LiveMediaProvider.REALTIMEKIT -> {
                val credentials = LiveRealtimeKitCredentials.forListener(mediaAuthToken)
                try {
                    // The RealtimeKit session is started on the Main thread even though the surrounding
                    // service scope runs on IO.
                    val activity = LiveRealtimeKitActivityHolder.requireActivity()
                    val session = LiveRealtimeKitAudioSession(
                        activity = activity,
                        credentials = credentials,
                        publishesAudio = false,
                        onConnectionState = { connectionState ->
                            // Connection callbacks may arrive off the main thread; service state and
                            // notifications are updated on the main thread.
                            mainHandler.post {
                                // RECONNECTING shows as CONNECTING, and both FAILED and ENDED show
                                // as FAILED, so the notification never shows a dropped session as
                                // playing.
                                val playbackStatus = when (connectionState) {
                                    LiveRealtimeKitConnectionState.CONNECTING,
                                    LiveRealtimeKitConnectionState.RECONNECTING -> LiveAudioPlaybackStatus.CONNECTING
                                    LiveRealtimeKitConnectionState.CONNECTED -> LiveAudioPlaybackStatus.PLAYING
                                    LiveRealtimeKitConnectionState.FAILED,
                                    LiveRealtimeKitConnectionState.ENDED -> LiveAudioPlaybackStatus.FAILED
                                }
                                updatePlaybackStatus(roomId, title, djName, playbackStatus)
                            }
                        },
                    )
                    // Stored before start so that a stopPlayback arriving first still finds and
                    // closes this session.
                    realtimeKitSession = session
                    // Retain the object before the first suspension and serialize it behind any departed owner's cleanup.
                    serviceScope.launch(Dispatchers.Main.immediate) {
                        try {
                            // Waits for the previous owner's stop, so two RealtimeKit sessions
                            // never run at once.
                            realtimeKitCleanup?.join()
                            // A stop or a newer start while waiting has let this session go.
                            if (realtimeKitSession !== session) return@launch
                            session.start()
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            Log.e(TAG, "Could not start RealtimeKit listener session", error)
                            // Posted so the status update runs through the main looper like every
                            // other status change.
                            mainHandler.post {
                                updatePlaybackStatus(roomId, title, djName, LiveAudioPlaybackStatus.FAILED)
                            }
                        }
                    }
                } catch (error: Exception) {
                    Log.e(TAG, "Could not initialize RealtimeKit listener session", error)
                    // Already on the calling thread of onStartCommand, so the status is updated
                    // directly.
                    updatePlaybackStatus(roomId, title, djName, LiveAudioPlaybackStatus.FAILED)
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Passing the media playback type on Android 10 and later lets the platform treat this as a
     * media foreground service; older versions use the plain call.
     */
    private fun startInForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Declare the media playback foreground service type where the platform supports it.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Shared status sink for both engines, so the StateFlow, the wake lock and the notification
     * change together.
     */
    private fun updatePlaybackStatus(
        roomId: String,
        title: String,
        djName: String,
        status: LiveAudioPlaybackStatus,
    ) {
        // Drops callbacks from a player whose room is no longer active; the session ID always
        // comes from the active state, not from the caller.
        if (activeRoomId != roomId) return
        val sessionId = activeSessionId ?: return
        _playbackState.value = LiveListenerPlaybackState(roomId, title, djName, status, sessionId)
        // The CPU is kept awake only while connecting or playing, and paused, failed or idle
        // states release it.
        when (status) {
            LiveAudioPlaybackStatus.CONNECTING,
            LiveAudioPlaybackStatus.PLAYING -> acquireWakeLock()
            LiveAudioPlaybackStatus.PAUSED,
            LiveAudioPlaybackStatus.FAILED,
            LiveAudioPlaybackStatus.IDLE -> releaseWakeLock()
        }
        // Reuses NOTIFICATION_ID, so this replaces the foreground notification instead of adding a
        // second one.
        getSystemService(NotificationManager::class.java)?.notify(
            NOTIFICATION_ID,
            buildNotification(roomId, sessionId, title, djName, status),
        )
    }

    private fun buildNotification(
        roomId: String,
        sessionId: String,
        title: String,
        djName: String,
        status: LiveAudioPlaybackStatus,
    ): android.app.Notification {
        // Tapping the notification opens the room through its deep link. CLEAR_TOP with SINGLE_TOP
        // brings back an existing MainActivity rather than stacking a new one.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("spring://live/$roomId")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The room's hash is the request code, so each room gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes that room's extras.
        val openPendingIntent = PendingIntent.getActivity(
            this,
            roomId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Stop is delivered to the service itself rather than by opening MainActivity.
        val stopPendingIntent = userStopPendingIntent(this, roomId, sessionId)

        // A blank DJ name falls back to Live, for example "Listening to Live".
        val statusLabel = when (status) {
            LiveAudioPlaybackStatus.CONNECTING -> "Connecting to ${djName.ifBlank { "Live" }}"
            LiveAudioPlaybackStatus.PLAYING -> "Listening to ${djName.ifBlank { "Live" }}"
            LiveAudioPlaybackStatus.PAUSED -> "Live audio paused"
            LiveAudioPlaybackStatus.FAILED -> "Live audio connection failed"
            LiveAudioPlaybackStatus.IDLE -> "Live audio stopped"
        }
        val liveIcon = com.selbelia.spring.R.drawable.ic_stat_headset
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(liveIcon)
            .setContentTitle(title.ifBlank { "Spring Live" })
            .setContentText(statusLabel)
            .setContentIntent(openPendingIntent)
            .addAction(liveIcon, "Stop listening", stopPendingIntent)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(status != LiveAudioPlaybackStatus.IDLE)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun acquireWakeLock() {
        // Returns early while a lock is held, so frequent CONNECTING or PLAYING updates don't
        // create new locks.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(PowerManager::class.java)
        wakeLock = powerManager?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "LiveListenerPlayback:$TAG",
        )?.apply {
            // Repeated acquires do not stack; a single release frees the lock.
            setReferenceCounted(false)
            // Acquired without a timeout, so the lock lasts until releaseWakeLock runs.
            acquire()
        }
    }

    /**
     * Also clears the field, so the next acquireWakeLock builds a fresh lock.
     */
    private fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    /**
     * Returns true on the first successful backend leave and false after three failures; the
     * queued record is cleared only on success.
     */
    private suspend fun leaveListenerSession(roomId: String, sessionId: String): Boolean {
        repeat(3) { attempt ->
            try {
                backendRepository.leaveLiveRoom(roomId, sessionId)
                try {
                    leaveQueue.complete(PendingLiveListenerLeave(roomId, sessionId))
                } catch (error: Exception) {
                    // The backend leave already succeeded, so a stale local marker only gets logged.
                    Log.e(TAG, "Could not clear completed Live leave request", error)
                }
                return true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "Listener leave attempt ${attempt + 1} of 3 failed", error)
                // Keep retries bounded; the queued leave request remains for later repair.
                if (attempt < 2) delay(500L * (1 shl attempt))
            }
        }
        return false
    }

    /**
     * removeForeground false keeps the notification and the foreground state for the stop path;
     * every other caller drops both.
     */
    private fun stopPlayback(removeForeground: Boolean = true) {
        // Cancelled first so a refresh in flight cannot restart the player that is being stopped.
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
        realtimeKitSession?.let { session ->
            realtimeKitSession = null
            // Close this exact object even after the service starts a new owner.
            realtimeKitCleanup = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
                try {
                    session.stop()
                } catch (error: Exception) {
                    Log.e(TAG, "Could not leave RealtimeKit listener session", error)
                }
            }
        }
        playbackBaseUrl = null
        player?.stop()
        player = null
        activeRoomId = null
        activeSessionId = null
        releaseWakeLock()
        // Resets the shared state to its default, so requestUserStop and observers see that
        // nothing is playing.
        _playbackState.value = LiveListenerPlaybackState()
        if (removeForeground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }
    }

    companion object {
        /**
         * Request code is roomId.hashCode() * 31 + sessionId.hashCode(), with Int overflow
         * wrapping, so each room and session pair gets a separate PendingIntent.
         */
        fun userStopPendingIntent(
            context: Context,
            roomId: String,
            sessionId: String,
        ): PendingIntent = PendingIntent.getService(
            context,
            roomId.hashCode() * 31 + sessionId.hashCode(),
            userStopIntent(context, roomId, sessionId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        private fun userStopIntent(context: Context, roomId: String, sessionId: String?): Intent =
            Intent(context, LiveListenerPlaybackService::class.java)
                .setAction(ACTION_USER_STOP)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_SESSION_ID, sessionId)

        /**
         * The state lives in the companion, so the whole process sees it, even while no service
         * instance is running.
         */
        private val _playbackState = MutableStateFlow(LiveListenerPlaybackState())
        val playbackState: StateFlow<LiveListenerPlaybackState> = _playbackState.asStateFlow()
        /**
         * tryEmit never suspends. With no collector a stop request is dropped, and one request can
         * wait in the buffer for a slow collector.
         */
        private val _userStopRequests = MutableSharedFlow<ListenerPlaybackStopRequest>(extraBufferCapacity = 1)
        val userStopRequests: SharedFlow<ListenerPlaybackStopRequest> = _userStopRequests.asSharedFlow()

        fun start(
            context: Context,
            roomId: String,
            sessionId: String,
            title: String,
            djName: String,
            provider: LiveMediaProvider,
            baseUrl: String?,
            mediaAuthToken: String?,
            useExoPlayer: Boolean,
        ) {
            // Built on the application context so the intent doesn't hold the caller's context.
            val intent = Intent(context.applicationContext, LiveListenerPlaybackService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DJ_NAME, djName)
                .putExtra(EXTRA_PROVIDER, provider.wireValue)
                .putExtra(EXTRA_BASE_URL, baseUrl)
                .putExtra(EXTRA_MEDIA_AUTH_TOKEN, mediaAuthToken)
                .putExtra(EXTRA_USE_EXO_PLAYER, useExoPlayer)
            // startPlayback calls startForeground early on its valid paths, as a service started
            // this way must do.
            ContextCompat.startForegroundService(context.applicationContext, intent)
        }

        fun requestUserStop(context: Context, roomId: String, sessionId: String?) {
            // Only the playback currently associated with this exact session may be stopped by a
            // row-scoped stop action.
            if (_playbackState.value.roomId != roomId || _playbackState.value.sessionId != sessionId || sessionId.isNullOrBlank()) return
            context.startService(userStopIntent(context, roomId, sessionId))
        }

        /**
         * Stopping the service this way runs onDestroy only, so no leave request is sent or
         * queued.
         */
        fun stop(context: Context) {
            context.applicationContext.stopService(
                Intent(context.applicationContext, LiveListenerPlaybackService::class.java),
            )
        }

        private const val ACTION_START = "com.selbelia.spring.action.START_LISTENER_LIVE"
        private const val ACTION_USER_STOP = "com.selbelia.spring.action.STOP_LISTENER_LIVE"
        private const val EXTRA_ROOM_ID = "live_room_id"
        private const val EXTRA_SESSION_ID = "live_session_id"
        private const val EXTRA_TITLE = "live_title"
        private const val EXTRA_DJ_NAME = "live_dj_name"
        private const val EXTRA_PROVIDER = "live_media_provider"
        private const val EXTRA_BASE_URL = "live_hls_base_url"
        private const val EXTRA_MEDIA_AUTH_TOKEN = "live_media_auth_token"
        private const val EXTRA_USE_EXO_PLAYER = "use_exo_player"
        private const val CHANNEL_ID = "live_listener_audio"
        /**
         * The same ID is used by startForeground and by the status updates, so they all replace
         * one notification.
         */
        private const val NOTIFICATION_ID = 1802
        private const val TAG = "LiveListenerPlayback"
    }
}
