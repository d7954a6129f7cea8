/*
 * Socket handlers: room membership (peers joining and leaving, the room's peer list) and the
 * media-node and SFU channels of the meeting socket.
 */
package com.mireto.realtimekit.socket.handlers

import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketRecorderType
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import socket.room.Peer
import socket.room.PeerInfoResponse
import socket.room.PeerStatusUpdate
import socket.room.RoomPeersInfoResponse
import socket.room.StageType

/** A room peer from the socket; stageStatus is null when the server did not say. */
class RoomPeerInfo(val peer: Peer) {
    val peerId: String
        get() = peer.peer_id
    /**
     * The wire message's stage_type passes through unchanged, so this is null when the server
     * omitted it.
     */
    val stageStatus: StageType?
        get() = peer.stage_type
}

/**
 * These are the two membership changes a room pushes: a join carries the whole peer, while a leave
 * carries only its id.
 */
sealed class RoomStateSocketEvent {
    class JoinRoom(val peerInfo: RoomPeerInfo) : RoomStateSocketEvent()
    class LeaveRoom(val peerId: String) : RoomStateSocketEvent()
}

interface RoomSocketHandler {
    val roomEvents: Flow<RoomStateSocketEvent>
    suspend fun getRoomPeersInfo(): List<RoomPeerInfo>
}

class SocketRoomEventHandler(private val socketService: SocketService) : RoomSocketHandler {
    /**
     * With 64 extra slots and DROP_OLDEST, tryEmit never fails or suspends. A collector that falls
     * more than 64 events behind loses the oldest ones. With no replay, events emitted while
     * nobody collects are not kept.
     */
    private val events = MutableSharedFlow<RoomStateSocketEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val roomEvents: Flow<RoomStateSocketEvent>
        get() = events

    private val listener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // An event with no payload has nothing to decode and is skipped.
            if (payload == null) return
            when (event) {
                RoomSocketEvent.PEER_JOINED.id ->
                    PeerInfoResponse.ADAPTER.decode(payload).peer?.let { events.tryEmit(RoomStateSocketEvent.JoinRoom(RoomPeerInfo(it))) }
                RoomSocketEvent.PEER_LEFT.id ->
                    events.tryEmit(RoomStateSocketEvent.LeaveRoom(PeerStatusUpdate.ADAPTER.decode(payload).peer_id))
            }
        }
    }

    /**
     * Subscribing in init means events start flowing as soon as the handler is built. One listener
     * serves both events and tells them apart by event id.
     */
    init {
        socketService.subscribe(RoomSocketEvent.PEER_JOINED.id, listener)
        socketService.subscribe(RoomSocketEvent.PEER_LEFT.id, listener)
    }

    override suspend fun getRoomPeersInfo(): List<RoomPeerInfo> {
        // A response without a payload gives an empty list. A failing request is not caught here,
        // so its exception reaches the caller.
        val response = socketService.request(RoomSocketEvent.GET_ROOM_PEERS_INFO.id) ?: return emptyList()
        return RoomPeersInfoResponse.ADAPTER.decode(response).peers.map { RoomPeerInfo(it) }
    }
}

/**
 * Turns the room's protobuf peer into the socket model. isPaused and screenShareEnabled always
 * start as false, and joined always starts as true, because this message does not carry them.
 */
internal fun RoomPeerInfo.toWebSocketMeetingPeerUser(): WebSocketMeetingPeerUser {
    // Only the exact strings "RECORDER" and "LIVESTREAMER" are recognised. Missing flags, a null
    // recorder_type or any other text gives NONE.
    val recorderType = when (peer.flags?.recorder_type) {
        "RECORDER" -> WebSocketRecorderType.RECORDER
        "LIVESTREAMER" -> WebSocketRecorderType.LIVESTREAMER
        else -> WebSocketRecorderType.NONE
    }
    // Missing flags count as not hidden, and the same value fills both hidden fields below.
    val hidden = peer.flags?.hidden_participant ?: false
    return WebSocketMeetingPeerUser(
        id = peer.peer_id,
        userId = peer.user_id,
        name = peer.display_name,
        picture = peer.display_picture_url,
        isPaused = false,
        flags = MeetingPeerFlags(hiddenParticipant = hidden, recorder = recorderType == WebSocketRecorderType.RECORDER),
        customParticipantId = peer.custom_participant_id,
        joined = true,
        hiddenParticipant = hidden,
        metadata = MeetingPeerMetadata(deviceType = peer.flags?.preset_name),
        stageStatus = when (peer.stage_type) {
            StageType.STAGE_TYPE_ON_STAGE -> WebSocketStageStatus.ON_STAGE
            StageType.STAGE_TYPE_APPROVED_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
            StageType.STAGE_TYPE_REQUESTED_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
            else -> WebSocketStageStatus.OFF_STAGE
        },
        screenShareEnabled = false,
        recorderType = recorderType,
    )
}

internal class MediaNodeSocketHandler(
    private val socketService: SocketService,
    private val idProvider: MediaSocketEventIdProvider,
    private val json: Json,
    private val metaController: MetaController,
    private val apiClient: IApiClient,
)

/** Tells the room about the local peer's produced media. */
class SFUSocketHandler(
    private val socketService: SocketService,
    private val idProvider: MediaSocketEventIdProvider,
) {
    suspend fun sendAudioState(peerId: String, enabled: Boolean) {
        // The event is chosen by the flag: true sends PEER_AUDIO_UNMUTED (32) and false sends
        // PEER_AUDIO_MUTED (31). The payload carries only the peer id.
        val event = if (enabled) RoomSocketEvent.PEER_AUDIO_UNMUTED else RoomSocketEvent.PEER_AUDIO_MUTED
        socketService.send(event.id, PeerStatusUpdate(peer_id = peerId).encode())
    }
}
