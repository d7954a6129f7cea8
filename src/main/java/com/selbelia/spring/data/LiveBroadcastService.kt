/*
 * Publishes the host's microphone for one live room as a foreground service, controlled through
 * the companion helpers. startPreparing shows the preparing notification while the room is being
 * created; start publishes through a RealtimeKit meeting (provider "realtimekit") or the echo
 * server's RTMP or SRT ingest, supervised by LivePublisherReconnectPolicy. The process-wide
 * broadcastState reports PREPARING, STARTING, PUBLISHING, RECONNECTING or FAILED for the room.
 */
package com.selbelia.spring.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.selbelia.spring.model.LiveMediaProvider
import com.selbelia.spring.model.LivePublishProtocol
import com.selbelia.spring.stubs.media.LiveAudioIngestPublisher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The companion's start packs a LiveBroadcastConfig into intent extras, and onStartCommand
 * rebuilds it and launches one publish coroutine, moving blocking ingest calls to Dispatchers.IO.
 * The status flow and the mute hook live in the companion, so screens can read and mute the
 * broadcast without binding. Each status write from the service goes through updateState, keyed by
 * room id, so callbacks from a replaced room cannot overwrite a newer one. stopPublishing tears
 * down the current publisher before each new start and in onDestroy.
 */
class LiveBroadcastService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A SupervisorJob, so one failing child does not cancel the others; onDestroy cancels the
     * whole scope.
     */
    private val serviceJob = SupervisorJob()
    /**
     * Main.immediate runs the publish coroutines on the main thread, starting at once when already
     * there; blocking connects switch to Dispatchers.IO.
     */
    private val serviceScope = CoroutineScope(serviceJob + Dispatchers.Main.immediate)
    private var publishJob: Job? = null
    /**
     * Only the RealtimeKit branch sets this, and only the echo branch sets ingestPublisher;
     * stopPublishing clears both before a new start.
     */
    private var realtimeKitSession: LiveRealtimeKitAudioSession? = null
    private var ingestPublisher: LiveAudioIngestPublisher? = null
    /**
     * The room this instance publishes for; the echo reconnect loop's shouldRun compares against
     * it, so clearing or replacing it tells the loop to end.
     */
    private var activeRoomId: String? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26; on older versions the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Live broadcast", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Keeps your Live microphone on while Spring is in the background."
                setSound(null, null)
                enableVibration(false)
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * Dispatches on the action; a null intent or any other action stops the service for this
     * startId only.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Preparing only posts the foreground notification, which startForegroundService
            // requires soon after the start; no publisher runs yet.
            ACTION_PREPARE -> startInForeground(buildNotification("Preparing your Live"))
            ACTION_START -> startPublishing(intent, startId)
            else -> stopSelfResult(startId)
        }
        // Not sticky: a service killed by the system is not recreated with a null intent, so a
        // broadcast resumes only through another start call.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The publisher is torn down before the scope is cancelled, so the ingest socket is closed
        // and the RealtimeKit leave is launched on its own scope first.
        stopPublishing()
        serviceJob.cancel()
        super.onDestroy()
    }

    private fun startPublishing(intent: Intent, startId: Int) {
        // valueOf throws for an unknown protocol name, and a missing protocol extra falls back to
        // RTMP; anything thrown while building the config ends this start.
        val config = try {
            LiveBroadcastConfig(
                roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty(),
                mediaProvider = LiveMediaProvider.fromBackend(intent.getStringExtra(EXTRA_PROVIDER)),
                protocol = LivePublishProtocol.valueOf(intent.getStringExtra(EXTRA_PROTOCOL) ?: LivePublishProtocol.RTMP.name),
                host = intent.getStringExtra(EXTRA_HOST).orEmpty(),
                rtmpName = intent.getStringExtra(EXTRA_RTMP_NAME),
                srtUrl = intent.getStringExtra(EXTRA_SRT_URL),
                mediaMeetingId = intent.getStringExtra(EXTRA_MEETING_ID),
                mediaAuthToken = intent.getStringExtra(EXTRA_AUTH_TOKEN),
            )
        } catch (error: Exception) {
            // A failure can be recorded only under a room id, and updateState applies it only if
            // the state still names that room.
            intent.getStringExtra(EXTRA_ROOM_ID)?.let { reportFailure(it, error) }
            // stopSelfResult stops the service only when startId is the latest start request, so a
            // newer pending start keeps it running.
            stopSelfResult(startId)
            return
        }
        // A newer start replaces the previous publisher.
        stopPublishing()
        // The closures below capture this local, so their state writes stay keyed to this start's
        // room even after activeRoomId changes.
        val roomId = config.roomId
        activeRoomId = roomId
        // Reuses NOTIFICATION_ID, so this text replaces the preparing notification instead of
        // adding a second one.
        startInForeground(buildNotification("Starting your Live"))
        // The new publisher starts with the mute flag of the current state, which start has just
        // reset to a fresh LiveBroadcastState.
        val muted = _broadcastState.value.isMuted
        when (config.mediaProvider) {
            LiveMediaProvider.REALTIMEKIT -> publishJob = serviceScope.launch {
                try {
                    // Any exception while obtaining the activity, building the session or starting
                    // it is caught below and reported as FAILED for this room.
                    val session = LiveRealtimeKitAudioSession(
                        activity = LiveRealtimeKitActivityHolder.requireActivity(),
                        credentials = LiveRealtimeKitCredentials.forHost(config.mediaMeetingId, config.mediaAuthToken),
                        publishesAudio = true,
                        initiallyMuted = muted,
                        onConnectionState = { connectionState -> onRealtimeKitState(roomId, connectionState) },
                    )
                    // Stored before start, so stopPublishing can still leave the meeting if it
                    // runs while start is suspended.
                    realtimeKitSession = session
                    // Published for setMuted, which also needs the PUBLISHING status that
                    // onRealtimeKitState sets on CONNECTED.
                    setMicrophone = { value -> session.setMicrophoneMuted(value) }
                    session.start()
                } catch (error: CancellationException) {
                    // Cancellation from stopPublishing must propagate rather than be reported as a
                    // failure, so this catch must stay before the Exception catch, which would
                    // also match it.
                    throw error
                } catch (error: Exception) {
                    reportFailure(roomId, error)
                }
            }
            LiveMediaProvider.ECHO -> publishJob = serviceScope.launch {
                try {
                    val publisher = when (config.protocol) {
                        // RTMP publishes to the host extra on port 1935 under the path live/ plus
                        // rtmpName; for example, rtmpName abc gives live/abc.
                        LivePublishProtocol.RTMP ->
                            LiveAudioIngestPublisher(config.host, RTMP_PORT, "live/${config.rtmpName}")
                        // SRT takes its host, port and stream id from the parsed srtUrl instead of
                        // the host extra.
                        LivePublishProtocol.SRT -> parseSrtPublishEndpoint(config.srtUrl, roomId).let {
                            LiveAudioIngestPublisher(it.host, it.port, it.streamId)
                        }
                    }
                    // Set before connect, so the first audio sent already follows the state's mute
                    // flag.
                    publisher.isMuted = muted
                    ingestPublisher = publisher
                    setMicrophone = { value -> publisher.isMuted = value }
                    // The first connect blocks, so it runs on IO; if it throws, the catch below
                    // marks the room FAILED and no reconnect loop starts.
                    withContext(Dispatchers.IO) { publisher.connect() }
                    // PUBLISHING, with any earlier error cleared, is set only after the first
                    // connect succeeds, and from then on setMuted accepts this room.
                    updateState(roomId) { it.copy(status = LiveBroadcastStatus.PUBLISHING, error = null) }
                    withContext(Dispatchers.IO) {
                        // shouldRun turns false once stopPublishing clears activeRoomId or a newer
                        // start sets another room; the lost and restored callbacks move the state
                        // between RECONNECTING and PUBLISHING, and failed attempts are only
                        // logged.
                        LivePublisherReconnectPolicy.run(
                            isConnected = { publisher.isConnected },
                            shouldRun = { activeRoomId == roomId },
                            reconnect = { publisher.connect() },
                            onConnectionLost = { updateState(roomId) { it.copy(status = LiveBroadcastStatus.RECONNECTING) } },
                            onConnectionRestored = { updateState(roomId) { it.copy(status = LiveBroadcastStatus.PUBLISHING) } },
                            onAttemptFailed = { Log.w(TAG, "Live publisher reconnect attempt failed", it) },
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    reportFailure(roomId, error)
                }
            }
        }
    }

    /**
     * CONNECTING leaves the state unchanged, so a fresh start stays STARTING until CONNECTED;
     * FAILED and ENDED both end in FAILED, each with its own message.
     */
    private fun onRealtimeKitState(roomId: String, connectionState: LiveRealtimeKitConnectionState) {
        updateState(roomId) { state ->
            when (connectionState) {
                LiveRealtimeKitConnectionState.CONNECTED -> state.copy(status = LiveBroadcastStatus.PUBLISHING, error = null)
                LiveRealtimeKitConnectionState.CONNECTING -> state
                LiveRealtimeKitConnectionState.RECONNECTING -> state.copy(status = LiveBroadcastStatus.RECONNECTING)
                LiveRealtimeKitConnectionState.FAILED -> state.copy(status = LiveBroadcastStatus.FAILED, error = "Live audio connection failed")
                LiveRealtimeKitConnectionState.ENDED -> state.copy(status = LiveBroadcastStatus.FAILED, error = "The Live meeting ended")
            }
        }
    }

    /**
     * The exception's message becomes the state's error, with a fixed text when the message is
     * null.
     */
    private fun reportFailure(roomId: String, error: Exception) {
        Log.e(TAG, "Could not publish Live audio", error)
        updateState(roomId) { it.copy(status = LiveBroadcastStatus.FAILED, error = error.message ?: "Could not start Live audio publishing") }
    }

    private fun stopPublishing() {
        // activeRoomId is cleared first so the reconnect loop's shouldRun sees false, and
        // setMicrophone next so setMuted no longer reaches the old publisher; only then is the job
        // cancelled and the socket closed.
        activeRoomId = null
        setMicrophone = null
        publishJob?.cancel()
        publishJob = null
        ingestPublisher?.close()
        ingestPublisher = null
        realtimeKitSession?.let { session ->
            realtimeKitSession = null
            // Leaving the meeting must finish even though this service is going away.
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
                try {
                    // Errors while leaving are only logged; the state is not changed.
                    session.stop()
                } catch (error: Exception) {
                    Log.e(TAG, "Could not leave RealtimeKit host session", error)
                }
            }
        }
    }

    /**
     * API 30 and later pass the microphone foreground service type through ServiceCompat; earlier
     * versions use plain startForeground.
     */
    private fun startInForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Ongoing and alert-once, so reposting it under the same id with new text updates it without
     * another alert.
     */
    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(com.selbelia.spring.R.drawable.ic_stat_headset)
            .setContentTitle("Spring Live")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    /**
     * Process-wide state shared by the screens and whichever service instance is running.
     */
    companion object {
        private val _broadcastState = MutableStateFlow(LiveBroadcastState())
        val broadcastState: StateFlow<LiveBroadcastState> = _broadcastState.asStateFlow()

        /** Applies the change only while the state still belongs to roomId. */
        private fun updateState(roomId: String, transform: (LiveBroadcastState) -> LiveBroadcastState) {
            // update retries the transform atomically, so writes from the main and IO threads do
            // not lose each other; for example, with state for room a, a write for room b leaves
            // it untouched.
            _broadcastState.update { if (it.roomId == roomId) transform(it) else it }
        }

        /** Set while a publisher runs; applies the microphone mute to it. */
        @Volatile
        private var setMicrophone: (suspend (Boolean) -> Unit)? = null
        // A separate scope that is never cancelled, so a mute change is not tied to any service
        // instance.
        private val muteScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        /**
         * Without the microphone permission the service cannot hold the microphone, so the state
         * reports FAILED for the room instead of PREPARING.
         */
        fun startPreparing(context: Context, roomId: String? = null) {
            // Without RECORD_AUDIO the service is never started, and the FAILED state replaces
            // whatever state was there.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                _broadcastState.value = LiveBroadcastState(roomId, LiveBroadcastStatus.FAILED, error = "Microphone permission was not granted")
                return
            }
            // Set before the service starts, so observers see PREPARING at once.
            _broadcastState.value = LiveBroadcastState(roomId, LiveBroadcastStatus.PREPARING)
            ContextCompat.startForegroundService(
                context.applicationContext,
                Intent(context.applicationContext, LiveBroadcastService::class.java).setAction(ACTION_PREPARE),
            )
        }

        fun dismissPreparingIfMatches(roomId: String) {
            val state = _broadcastState.value
            // Only a still-preparing state for this room is reset; once start has moved it to
            // STARTING or later, this does nothing.
            if (state.roomId == roomId && state.status == LiveBroadcastStatus.PREPARING) {
                _broadcastState.value = LiveBroadcastState()
            }
        }

        fun updateRoomId(oldRoomId: String, newRoomId: String) {
            // Rekeys the state so that later calls with newRoomId match it; a state for any other
            // room is left as it is.
            _broadcastState.update { if (it.roomId == oldRoomId) it.copy(roomId = newRoomId) else it }
        }

        fun start(context: Context, config: LiveBroadcastConfig) {
            // STARTING is set synchronously, before the service handles the intent, and isMuted
            // goes back to its default.
            _broadcastState.value = LiveBroadcastState(config.roomId, LiveBroadcastStatus.STARTING)
            val intent = Intent(context.applicationContext, LiveBroadcastService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_ROOM_ID, config.roomId)
                .putExtra(EXTRA_PROVIDER, config.mediaProvider.wireValue)
                .putExtra(EXTRA_PROTOCOL, config.protocol.name)
                .putExtra(EXTRA_HOST, config.host)
                .putExtra(EXTRA_RTMP_NAME, config.rtmpName)
                .putExtra(EXTRA_SRT_URL, config.srtUrl)
                .putExtra(EXTRA_MEETING_ID, config.mediaMeetingId)
                .putExtra(EXTRA_AUTH_TOKEN, config.mediaAuthToken)
            ContextCompat.startForegroundService(context.applicationContext, intent)
        }

        /**
         * Returns false unless roomId is publishing; the state's isMuted follows the request.
         */
        fun setMuted(roomId: String, muted: Boolean): Boolean {
            val state = _broadcastState.value
            // Read once into a local, so stopPublishing clearing the field between the check and
            // the launch cannot leave a null to call.
            val apply = setMicrophone
            // Example: with the state PUBLISHING for room a and a publisher running, setMuted(a,
            // true) returns true; the same call for room b, or while RECONNECTING, returns false
            // and changes nothing.
            if (state.roomId != roomId || state.status != LiveBroadcastStatus.PUBLISHING || apply == null) return false
            _broadcastState.value = state.copy(isMuted = muted)
            // The publisher call runs on muteScope, so this function returns without suspending;
            // if it throws, the error is only logged.
            muteScope.launch {
                try {
                    apply(muted)
                } catch (error: Exception) {
                    Log.e(TAG, "Could not change the Live microphone", error)
                }
            }
            return true
        }

        /** A null roomId stops any broadcast; another room's broadcast is left running. */
        fun stop(context: Context, roomId: String? = null) {
            val state = _broadcastState.value
            // A state with no room is stopped by any call; with state for room a, stop(b) returns
            // at once, while stop(a) and stop(null) reset it.
            if (roomId != null && state.roomId != null && state.roomId != roomId) return
            _broadcastState.value = LiveBroadcastState()
            // Stopping the service runs onDestroy, which tears the publisher down.
            context.applicationContext.stopService(Intent(context.applicationContext, LiveBroadcastService::class.java))
        }

        private const val ACTION_PREPARE = "com.selbelia.spring.action.PREPARE_LIVE_BROADCAST"
        private const val ACTION_START = "com.selbelia.spring.action.START_LIVE_BROADCAST"
        // start writes these extras and startPublishing reads them back, so both sides must use
        // the same keys.
        private const val EXTRA_ROOM_ID = "live_room_id"
        private const val EXTRA_PROVIDER = "live_media_provider"
        private const val EXTRA_PROTOCOL = "live_publish_protocol"
        private const val EXTRA_HOST = "live_publish_host"
        private const val EXTRA_RTMP_NAME = "live_rtmp_name"
        private const val EXTRA_SRT_URL = "live_srt_url"
        private const val EXTRA_MEETING_ID = "live_media_meeting_id"
        private const val EXTRA_AUTH_TOKEN = "live_media_auth_token"
        private const val CHANNEL_ID = "live_broadcast_audio"
        // The preparing and starting notifications share this id, so each replaces the one before.
        private const val NOTIFICATION_ID = 1803
        private const val RTMP_PORT = 1935
        private const val TAG = "LiveBroadcastService"
    }
}
