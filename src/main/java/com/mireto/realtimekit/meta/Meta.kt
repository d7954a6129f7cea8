/*
 * Meeting metadata: ids and type from the auth token, the local peer id, the connection state
 * types the app sees, and the meeting's lifecycle state.
 */
package com.mireto.realtimekit.meta

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.events.EventController
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.models.RtkMeetingState
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.utils.AuthTokenDecoder
import com.mireto.realtimekit.utils.PeerIdGenerator
import kotlinx.coroutines.CoroutineScope

enum class TransportType { PRODUCING, CONSUMING }

enum class TransportState { NEW, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

data class MediaConnectionUpdate(val transport: TransportType, val state: TransportState)

enum class SocketState { CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

/**
 * socketState is another name for state.
 */
data class SocketConnectionState(val state: SocketState, val reconnected: Boolean, val reconnectionCount: Int) {
    val socketState: SocketState
        get() = state
}

interface SocketConnectionStateProvider {
    var onSocketConnectionStateChanged: ((SocketConnectionState) -> Unit)?
    val socketConnectionState: SocketConnectionState
}

data class MeetingConfig(val enableAudio: Boolean, val enableVideo: Boolean)

data class MeetingInfo(val authToken: String, val meetingConfig: MeetingConfig, val baseDomain: String)

interface IMetaController {
    val peerId: String
    fun getMeetingType(): RtkMeetingType
    suspend fun getRoomUuid(): String
    fun setSocketJoined(socketJoined: Boolean)
    fun refreshPeerId(): String
}

/**
 * Answers meeting questions from the decoded auth token payload and the MeetingInfo given at init;
 * peerId stays empty until init or refreshPeerId runs.
 */
internal class MetaController(
    private val payload: AuthTokenDecoder.Payload,
    private val meetingInfo: MeetingInfo,
    internal val eventController: EventController,
    private val meetingClient: RealtimeKitClient?,
    private val peerIdGenerator: PeerIdGenerator,
    private val scope: CoroutineScope,
) : IMetaController {
    /**
     * Starts NotInitialised; RtkMeta.meetingState reads it directly.
     */
    internal var _meetingState: RtkMeetingState = RtkMeetingState.NotInitialised
    override var peerId: String = ""
        private set
    private var socketJoined = false

    /**
     * The JVM getter is renamed because IMetaController already declares getMeetingType(), and
     * both would compile to the same signature.
     */
    @get:JvmName("meetingTypeValue")
    val meetingType: RtkMeetingType
        get() = payload.meetingType

    val meetingId: String
        get() = payload.meetingId

    /**
     * Falls back to meetingId when the token carries no room uuid; the getter is renamed like
     * meetingType's to keep it apart from getRoomUuid().
     */
    @get:JvmName("roomUuidValue")
    val roomUuid: String
        get() = payload.roomUuid ?: payload.meetingId

    val meetingConfig: MeetingConfig
        get() = meetingInfo.meetingConfig

    val authToken: String
        get() = meetingInfo.authToken

    /** The base set for this client wins; otherwise the meeting server the token names; otherwise the default. */
    val baseDomain: String
        get() = if (meetingInfo.baseDomain == RtkMeetingInfo.DEFAULT_BASE_DOMAIN) payload.baseUrl ?: meetingInfo.baseDomain
        else meetingInfo.baseDomain

    val participantId: String
        get() = payload.participantId

    /**
     * Until this runs, peerId is an empty string.
     */
    fun init() {
        peerId = peerIdGenerator.generate()
    }

    /**
     * Resets only the socket-joined flag; the peer id and meeting state stay as they are.
     */
    fun clear() {
        socketJoined = false
    }

    override fun getMeetingType(): RtkMeetingType = meetingType

    override suspend fun getRoomUuid(): String = roomUuid

    override fun setSocketJoined(socketJoined: Boolean) {
        this.socketJoined = socketJoined
    }

    /**
     * Replaces the peer id with a fresh one from the same generator init uses, and returns it.
     */
    override fun refreshPeerId(): String {
        peerId = peerIdGenerator.generate()
        return peerId
    }
}

/**
 * Each property reads the controller at call time, so the app sees the current meeting state
 * rather than a copy.
 */
class RtkMeta internal constructor(private val metaController: MetaController) {
    val meetingId: String
        get() = metaController.meetingId
    val meetingType: RtkMeetingType
        get() = metaController.meetingType
    val meetingState: RtkMeetingState
        get() = metaController._meetingState
}
