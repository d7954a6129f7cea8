/*
 * Media-side types: device permissions, audio and video devices, and the room node controller that
 * joins the socket room and then the media room.
 */
package com.mireto.realtimekit.media

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventController
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.polls.BasePollsController
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.SocketRoomEventHandler
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import socket.room.PeerStatusUpdate
import com.mireto.realtimekit.stage.StageStatus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import realtimekit.org.webrtc.Logging
import socket.room.StageType

/**
 * Offers two ways to ask: one reports through callbacks, the other suspends and returns the
 * outcome as a Boolean.
 */
interface IPermissionController {
    fun isPermissionUndetermined(permissionType: PermissionType): Boolean
    fun isPermissionGranted(permissionType: PermissionType): Boolean
    suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit,
    )
    suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean): Boolean
}

data class Permission(val type: PermissionType, val granted: Boolean)

enum class PermissionType { CAMERA, MICROPHONE, STORAGE, BLUETOOTH }

enum class MediaPermission { ALLOWED, NOT_ALLOWED, CAN_REQUEST }

enum class AudioDeviceType(val displayName: String) {
    EARPIECE("Earpiece"),
    SPEAKER("Speaker"),
    WIRED("Wired headset"),
    BLUETOOTH("Bluetooth"),
}

data class AudioDevice(val id: String, val type: AudioDeviceType)

enum class VideoDeviceType { FRONT, REAR, UNKNOWN }

enum class CameraType { FRONT, BACK, EXTERNAL, UNKNOWN }

/**
 * Holds two kinds of camera type: VideoDeviceType names the rear camera REAR, while CameraType
 * names it BACK and adds EXTERNAL.
 */
data class VideoDevice(val id: String, val type: VideoDeviceType, val cameraType: CameraType)

interface IRtkCommonMediaUtils {
    fun stopAudio()
    fun stopVideo()
}

/**
 * In MediaRoomController, init only subscribes the socket listeners, and joinMediaRoomExt connects
 * the SFU transports once joinRoom has joined the socket room.
 */
internal interface IRoomNodeController {
    fun init()
    suspend fun joinRoom(onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit)
    suspend fun activatePeers(peerIds: List<String>)
    suspend fun deactivatePeer(peerId: String)
    suspend fun joinMediaRoomExt()
    suspend fun leaveMediaRoomExt(leaveStateReason: String)
}

/**
 * Joins the socket room through the self controller, tells the other controllers through the
 * internal events, then connects the media transports of the SFU client.
 */
internal class MediaRoomController(
    private val mediaNodeSocketHandler: MediaNodeSocketHandler,
    private val json: Json,
    private val socketService: SocketService,
    private val socketRoomEventHandler: SocketRoomEventHandler,
    private val metaController: MetaController,
    private val eventController: EventController,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val apiClient: IApiClient,
    private val pollsController: BasePollsController,
    private val meetingClient: RealtimeKitClient?,
    private val selfController: () -> SelfController,
    private val participantController: () -> ParticipantController,
    private val sfuUtils: () -> IRtkSfuUtils,
) : IRoomNodeController, InternalEvents {
    /**
     * Null until setRtkParticipants is called.
     */
    private var participants: RtkParticipants? = null

    fun setRtkParticipants(participants: RtkParticipants) {
        this.participants = participants
    }

    /** What other peers and hosts tell this peer: their mic state, a host's mute, broadcast messages, the pinned peer. */
    private val roomListener = object : SocketServiceEventListener {
        // A null payload drops the event whatever its id; events with ids not matched below fall
        // through the when and are ignored.
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            val bytes = payload ?: return
            when (event) {
                // One branch serves both events: the new state is true only for
                // PEER_AUDIO_UNMUTED, and a PEER_AUDIO_MUTED for a peer not in joinedParticipants
                // changes nothing and fires no update.
                RoomSocketEvent.PEER_AUDIO_MUTED.id, RoomSocketEvent.PEER_AUDIO_UNMUTED.id -> {
                    val peerId = PeerStatusUpdate.ADAPTER.decode(bytes).peer_id
                    // participantController is a provider lambda, so each call asks it again for
                    // the current controller.
                    participantController().joinedParticipants.find { it.id == peerId }?.let {
                        it._audioEnabled = event == RoomSocketEvent.PEER_AUDIO_UNMUTED.id
                        participantController().onAudioUpdate(it)
                    }
                }
                // This is the receiving end of HostSocketServiceController.muteAudio; disabling
                // suspends and onEvent cannot, so it is launched on the self's serialScope.
                RoomSocketEvent.HOST_MUTE_AUDIO.id -> selfController().self.serialScope.launch { selfController().disableAudio() }
                RoomSocketEvent.HOST_MUTE_VIDEO.id -> selfController().self.serialScope.launch { selfController().disableVideo() }
                // The payload is UTF-8 JSON in the shape broadcastMessage builds: a missing type
                // drops the message, a missing payload becomes an empty object, and bytes that are
                // not a JSON object make the parse throw out of onEvent.
                RoomSocketEvent.BROADCAST_MESSAGE.id -> {
                    val message = json.parseToJsonElement(bytes.decodeToString()).jsonObject
                    val type = message["type"]?.jsonPrimitive?.content ?: return
                    val data = message["payload"]?.jsonObject ?: JsonObject(emptyMap())
                    participantController().emitEvent { it.onNewBroadcastMessage(type, data) }
                }
                // An empty peer_id is passed on as null rather than as an empty id.
                RoomSocketEvent.PIN_PEER.id -> participantController().onPinPeer(PeerStatusUpdate.ADAPTER.decode(bytes).peer_id.ifEmpty { null })
            }
        }
    }

    /**
     * One listener serves all six events and branches on the event id.
     */
    override fun init() {
        listOf(
            RoomSocketEvent.PEER_AUDIO_MUTED, RoomSocketEvent.PEER_AUDIO_UNMUTED, RoomSocketEvent.HOST_MUTE_AUDIO,
            RoomSocketEvent.HOST_MUTE_VIDEO, RoomSocketEvent.BROADCAST_MESSAGE, RoomSocketEvent.PIN_PEER,
        ).forEach { socketService.subscribe(it.id, roomListener) }
    }

    override suspend fun joinRoom(onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit) {
        try {
            val self = selfController()
            // Any exception from here up to onSuccess lands in the catch below, which logs it and
            // reports JoinRoomFailed.
            val selfPeer = self.joinSocketRoomExt()
            // The server's stage type wins; otherwise the self's own stage status is kept only
            // when it is ON_STAGE, so STAGE_TYPE_REQUESTED_STAGE gives REQUESTED_TO_JOIN_STAGE and
            // an unmatched type with the self off stage gives OFF_STAGE.
            val stageStatus = when (selfPeer.stage_type) {
                StageType.STAGE_TYPE_ON_STAGE -> WebSocketStageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                else -> if (self.self.stageStatus == StageStatus.ON_STAGE) WebSocketStageStatus.ON_STAGE
                else WebSocketStageStatus.OFF_STAGE
            }
            // The socket-joined flags on the self and the meta controller are set before
            // participants handle the join, and roomJoined is set only after that.
            self._socketJoined = true
            metaController.setSocketJoined(true)
            participantController().handleSocketServiceRoomJoined()
            self._roomJoined = true
            // onRoomJoined goes out before the transports connect, with an empty peer list and the
            // pinned peer id the self recorded at join; if connecting then throws, listeners have
            // already seen the join and onFailure still follows.
            internalEventsEmitter.emitEvent { it.onRoomJoined(emptyList(), self.pinnedPeerIdAtJoin, stageStatus) }
            joinMediaRoomExt()
            // Runs only after connectTransports returns.
            onSuccess()
        } catch (e: Exception) {
            RtkLogger.error("MediaRoomController::joinRoom::failed", e)
            onFailure(MeetingError.JoinRoomFailed())
        }
    }

    override suspend fun activatePeers(peerIds: List<String>) {
        sfuUtils().consumePeers(peerIds)
    }

    override suspend fun deactivatePeer(peerId: String) {
        sfuUtils().closeConsumer(peerId)
    }

    override suspend fun joinMediaRoomExt() {
        sfuUtils().connectTransports()
    }

    /**
     * Each step is wrapped so a failing provider does not stop the next one; destroyTransports
     * runs only if sfuUtils() returns, and its own exceptions are not caught here.
     */
    override suspend fun leaveMediaRoomExt(leaveStateReason: String) {
        RtkLogger.info("MediaRoomController::leaveMediaRoomExt::$leaveStateReason")
        runCatching { selfController()._roomJoined = false }
        runCatching { sfuUtils() }.getOrNull()?.destroyTransports()
    }

    override fun disconnectMedia() {
        // Only the self's socket-joined flag is cleared, and any failure getting the self
        // controller is swallowed.
        runCatching { selfController()._socketJoined = false }
    }

    /**
     * Builds the type and payload object as UTF-8 bytes in the shape roomListener parses: type
     * "poke" with payload {"x":1} is sent as {"type":"poke","payload":{"x":1}}.
     */
    suspend fun broadcastMessage(type: String, payload: JsonObject) {
        val message = buildJsonObject {
            put("type", type)
            put("payload", payload)
        }
        socketService.send(RoomSocketEvent.BROADCAST_MESSAGE.id, json.encodeToString(JsonObject.serializer(), message).encodeToByteArray())
    }

    /**
     * Adds a meetingIds array of strings between type and payload, and sends under
     * BROADCAST_TO_MEETINGS, an event roomListener is not subscribed to.
     */
    suspend fun broadcastMessageToMeetings(type: String, meetingIds: List<String>, payload: JsonObject) {
        val message = buildJsonObject {
            put("type", type)
            put("meetingIds", kotlinx.serialization.json.JsonArray(meetingIds.map { JsonPrimitive(it) }))
            put("payload", payload)
        }
        socketService.send(RoomSocketEvent.BROADCAST_TO_MEETINGS.id, json.encodeToString(JsonObject.serializer(), message).encodeToByteArray())
    }
}

internal object WebRtcLogger : Logging.Loggable {
    /**
     * Every WebRTC log line becomes a warning whatever its severity; the severity itself is
     * dropped and the tag goes into the text.
     */
    override fun onLogMessage(message: String, severity: Logging.Severity, tag: String) {
        RtkLogger.warn("webrtc[$tag]: $message")
    }
}

/** Keeps screen capture alive while sharing; hands the projection intent back to the capture callback. */
class ScreenCaptureService : Service() {
    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_NOT_STICKY tells Android not to recreate the service with this intent if the process
     * is killed; a missing intent or extra passes null to the callback, and with no callback set
     * nothing happens.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        screenShareCallback?.invoke(data)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clearing the static callback keeps it from outliving the service; the next share has to
        // set it again before starting.
        screenShareCallback = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_RESULT_CODE = "resultCode"
        private const val EXTRA_DATA = "data"
        /**
         * Held in the companion, so one callback is shared across the process and has to be set
         * before the service starts.
         */
        private var screenShareCallback: ((Any?) -> Unit)? = null

        fun setScreenShareCallback(callback: (Any?) -> Unit) {
            screenShareCallback = callback
        }

        /**
         * Packs the result code and projection data under the keys onStartCommand reads; only data
         * is read back there.
         */
        fun getIntent(context: Context, resultCode: Int, data: Intent): Intent =
            Intent(context, ScreenCaptureService::class.java)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
    }
}
