/*
 * Drives the local participant's stage state for webinar and livestream meetings over the socket
 * service. setupEvents subscribes one SocketEventListener, built with this controller, to the
 * stage events, and handleStageSocketEvent decodes those events and acts on them. User actions
 * such as request, join, leave, grant, deny and kick send socket messages. Every change to the
 * local stage status goes through updateSelfStageStatusAndEmit, which writes self._stageStatus and
 * notifies stage, self and participant listeners. Livestream join and leave also enter or leave
 * the media room, and hold back their events until that call returns. onRoomJoined seeds the
 * status and, for hosts, the pending request list.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.media.IRtkCommonMediaUtils
import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.utils.ReadHeavyMutableList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.room.Peer
import socket.room.PeerStatusUpdate
import socket.room.RoomPeersInfoResponse
import socket.room.StageType

internal class StageSocketServiceController(
    scope: CoroutineScope,
    private val socketService: SocketService,
    private val participantController: ParticipantController,
    private val selfController: SelfController,
    private val mediaUtils: IRtkCommonMediaUtils,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    private val meetingType: RtkMeetingType,
    private val roomNodeController: IRoomNodeController,
) : BaseStageController(selfController.self, scope) {

    companion object {
        /**
         * Only the three listed types get their own status; any other value falls to OFF_STAGE, so
         * this never returns null.
         */
        private fun StageType.toRtkStageStatus(): StageStatus? {
            return when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
        }
    }

    /**
     * Reads selfController.self on every access instead of holding a reference of its own.
     */
    private val self: RtkSelfParticipant
        get() = selfController.self

    /**
     * Holds the host's pending stage requests as participant objects. refreshAccessRequests
     * rebuilds it in full, and accessRequests exposes it through toSafeList.
     */
    private val stageRequests = ReadHeavyMutableList<RtkRemoteParticipant>()

    override val accessRequests: List<RtkRemoteParticipant>
        get() = stageRequests.toSafeList()

    /**
     * The listener shares this controller's scope and receives the controller itself.
     */
    private val socketEventListener: SocketEventListener = SocketEventListener(scope, this)

    override val viewers: List<RtkRemoteParticipant>
        get() {
            // In webinars every joined participant not ON_STAGE counts as a viewer, including
            // those who requested or were accepted; in other meeting types the list is always
            // empty.
            return if (meetingType == RtkMeetingType.WEBINAR) {
                participantController.joinedParticipants.filter { it.stageStatus != StageStatus.ON_STAGE }
            } else {
                emptyList()
            }
        }

    /**
     * Gates grant, deny and kick, and the request fetch in onRoomJoined. The GET_STAGE_REQUESTS
     * subscription and its handling check canAcceptRequests instead.
     */
    private val canAcceptStageRequests: Boolean
        get() = self.permissions.host.canAcceptStageRequests

    override fun setupEvents() {
        RtkLogger.info("StageController.using socket-service stage")

        // update stage status updates of participants
        socketService.subscribe(RoomSocketEvent.PEER_STAGE_STATUS_UPDATE.id, socketEventListener)

        // Only participants who can accept requests subscribe to request-list pushes; everyone
        // else never receives them.
        if (self.permissions.host.canAcceptRequests) {
            socketService.subscribe(RoomSocketEvent.GET_STAGE_REQUESTS.id, socketEventListener)
        }

        socketService.subscribe(RoomSocketEvent.GET_STAGE_PEERS.id, socketEventListener)
        socketService.subscribe(RoomSocketEvent.GRANT_STAGE_REQUEST.id, socketEventListener)
        socketService.subscribe(RoomSocketEvent.DENY_STAGE_REQUEST.id, socketEventListener)
    }

    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus,
    ) {
        RtkLogger.info("StageController.onRoomJoined")
        // forceUpdate makes listeners get the joining status even when it equals the value already
        // stored.
        updateSelfStageStatusAndEmit(StageStatus.fromWebsocketStageStatus(stageStatus), forceUpdate = true)

        // get stage requests (if host)
        if (canAcceptStageRequests) {
            // runBlocking on the scope's context blocks the caller until the fetch finishes. A
            // failed request returns early and leaves the list untouched, while a null or
            // undecodable response counts as an empty list.
            runBlocking(scope.coroutineContext) {
                val stageRequestsResponse = try {
                    socketService.request(RoomSocketEvent.GET_STAGE_REQUESTS.id)
                } catch (e: Exception) {
                    RtkLogger.warn("StageController.onRoomJoined::failed to get stage requests", e)
                    return@runBlocking
                }
                val getStageRequestsResponse = if (stageRequestsResponse != null) {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(stageRequestsResponse)
                    } catch (e: Exception) {
                        RtkLogger.warn("StageController.onRoomJoined::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(stage_requests = emptyList())
                    }
                } else {
                    GetStageRequestsResponse(stage_requests = emptyList())
                }

                // Requests from peers not in joinedParticipants are dropped while rebuilding.
                refreshAccessRequests(updatedStageRequests = getStageRequestsResponse.stage_requests)

                // The event fires here only when at least one request survived, so a host with no
                // pending requests gets no initial event.
                if (accessRequests.isNotEmpty()) {
                    emitEvent { onStageAccessRequestsUpdated(accessRequests) }
                }
            }
        }
    }

    override suspend fun requestAccess() {
        RtkLogger.info("StageController.requestAccess")
        // Participants with ALLOWED stage access skip the server round trip and become
        // ACCEPTED_TO_JOIN_STAGE locally. Others send the request first and are marked REQUESTED
        // only if the send did not throw.
        if (self.permissions.miscellaneous.stageAccess == MediaPermission.ALLOWED) {
            // accept self by default
            updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
        } else {
            try {
                socketService.send(RoomSocketEvent.REQUEST_STAGE_ACCESS.id)
                updateSelfStageStatusAndEmit(StageStatus.REQUESTED_TO_JOIN_STAGE)
            } catch (e: Exception) {
                RtkLogger.error("StageController.requestAccess::socket request failed", e)
            }
        }
    }

    /*Only for host permission*/
    override suspend fun denyAccess(userIds: List<String>) {
        RtkLogger.info("StageController.denyAccess")
        if (!canAcceptStageRequests) {
            RtkLogger.error("StageController.unauthorized_rejectRequest")
            return
        }
        // An empty id list returns without sending anything.
        if (userIds.isEmpty()) {
            return
        }
        try {
            val request = DenyStageAccessRequest(peer_ids = userIds)
            socketService.send(RoomSocketEvent.DENY_STAGE_REQUEST.id, request.encode())
        } catch (e: Exception) {
            RtkLogger.error("StageController.denyAccess::socket request failed", e)
        }
    }

    /*Only for host permission*/
    override suspend fun grantAccess(userIds: List<String>) {
        RtkLogger.info("StageController.grantAccess")
        if (!canAcceptStageRequests) {
            RtkLogger.error("RealtimeKitStage::unauthorized_acceptRequest")
            return
        }
        if (userIds.isEmpty()) {
            return
        }
        try {
            val request = GrantStageAccessRequest(peer_ids = userIds)
            socketService.send(RoomSocketEvent.GRANT_STAGE_REQUEST.id, request.encode())
        } catch (e: Exception) {
            RtkLogger.error("StageController.grantAccess::socket request failed", e)
        }
    }

    override suspend fun join() {
        RtkLogger.info("StageController.join")
        // Calling join while already ON_STAGE sends nothing and keeps the status.
        if (self.stageStatus == StageStatus.ON_STAGE) {
            RtkLogger.warn("StageController.join::self already ON_STAGE")
            return
        }

        try {
            socketService.send(RoomSocketEvent.JOIN_STAGE.id)
            // Webinar: the status becomes ON_STAGE and is emitted right away, then the internal
            // createProducers event starts media production.
            if (meetingType == RtkMeetingType.WEBINAR) {
                updateSelfStageStatusAndEmit(StageStatus.ON_STAGE)
                internalEventsEmitter.emitEvent { createProducers() }
            } else if (meetingType == RtkMeetingType.LIVESTREAM) {
                // Livestream: join the socket room, store ON_STAGE without emitting, then join the
                // media room. Listeners hear of the change only after joinMediaRoomExt returns. If
                // it throws, ON_STAGE stays stored with no events and the error is logged below.
                selfController.joinSocketRoomExt()
                val oldStageStatus = self.stageStatus
                updateSelfStageStatusAndEmit(StageStatus.ON_STAGE, emit = false)
                roomNodeController.joinMediaRoomExt()
                val newStageStatus = self.stageStatus
                // Example: starting from ACCEPTED_TO_JOIN_STAGE this emits a single
                // onStageStatusUpdated(ACCEPTED_TO_JOIN_STAGE, ON_STAGE).
                if (oldStageStatus != newStageStatus) {
                    emitEvent {
                        onStageStatusUpdated(oldStageStatus, newStageStatus)
                    }
                    selfController.emitEvent {
                        it.onUpdate(self)
                    }
                    participantController.triggerOnUpdate()
                }

                // Once on stage, the room's peers are fetched again and handed to the participant
                // controller. A null or undecodable response hands over an empty list.
                getStagePeers().let { stagePeers ->
                    participantController.handleSocketPeers(peers = stagePeers)
                }
            }
        } catch (e: Exception) {
            RtkLogger.error("StageController.join::socket request failed", e)
        }
    }

    override suspend fun leave() {
        RtkLogger.info("StageController.leave::")
        // Only ON_STAGE or ACCEPTED_TO_JOIN_STAGE can leave. A REQUESTED_TO_JOIN_STAGE participant
        // goes through cancelRequestAccess instead.
        if (
            self.stageStatus == StageStatus.ON_STAGE ||
            self.stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
        ) {
            LeaveStageRequest(peer_ids = listOf(self.id)).encode().let {
                try {
                    socketService.send(RoomSocketEvent.LEAVE_STAGE.id, it)
                    if (meetingType == RtkMeetingType.WEBINAR) {
                        RtkLogger.info("StageController.leave::webinar_stage")
                        // Webinar: media production stops before the status turns OFF_STAGE and is
                        // emitted.
                        disableMediaProduction()
                        updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
                    } else if (meetingType == RtkMeetingType.LIVESTREAM) {
                        RtkLogger.info("StageController.leave::livestream_stage")
                        // Livestream mirrors join: store OFF_STAGE silently, leave the media room
                        // with reason "stageLeft", then emit once if the status changed.
                        val oldStageStatus = self.stageStatus
                        updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE, emit = false)
                        roomNodeController.leaveMediaRoomExt(
                            leaveStateReason = "stageLeft",
                        )
                        val newStageStatus = self.stageStatus
                        if (oldStageStatus != newStageStatus) {
                            emitEvent {
                                onStageStatusUpdated(oldStageStatus, newStageStatus)
                            }
                            selfController.emitEvent {
                                it.onUpdate(self)
                            }
                            participantController.triggerOnUpdate()
                        }
                    }
                } catch (e: Exception) {
                    RtkLogger.error("StageController.leave::socket request failed", e)
                }
            }
        } else {
            RtkLogger.warn("StageController.leave::self is currently ${self.stageStatus}")
        }
    }

    override suspend fun kick(userIds: List<String>) {
        if (!canAcceptStageRequests) {
            RtkLogger.warn("StageController.kick::self not allowed to kick a participant")
            return
        }
        if (userIds.isEmpty()) {
            return
        }
        try {
            // Kick reuses the leave-stage message, carrying other peers' ids instead of the
            // caller's own.
            val request = LeaveStageRequest(peer_ids = userIds)
            socketService.send(RoomSocketEvent.LEAVE_STAGE.id, request.encode())
        } catch (e: Exception) {
            RtkLogger.error("StageController.kick::socket request failed", e)
        }
    }

    override suspend fun cancelRequestAccess() {
        RtkLogger.info("StageController.cancelRequestAccess::")
        // Sends the cancel whatever the current status is. Local status turns OFF_STAGE only when
        // the send succeeds.
        try {
            socketService.send(RoomSocketEvent.CANCEL_STAGE_REQUEST.id)
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (e: Exception) {
            RtkLogger.error("StageController.cancelRequestAccess::socket request failed", e)
        }
    }

    /**
     * Dispatches on the socket event id. Ids other than the four stage events are ignored.
     */
    fun handleStageSocketEvent(event: Int, payload: ByteArray?) {
        if (event == RoomSocketEvent.PEER_STAGE_STATUS_UPDATE.id) {
            RtkLogger.info("StageController.handleStageSocketEvent::peer stage status update")
            // A null or undecodable payload drops the whole event after logging.
            val payload = if (payload == null) {
                RtkLogger.warn("StageController.handleStageSocketEvent::peer stage status update::payload is null")
                null
            } else {
                try {
                    PeerStatusUpdate.ADAPTER.decode(payload)
                } catch (e: Exception) {
                    RtkLogger.warn(
                        "StageController.handle PEER_STAGE_STATUS_UPDATE socket event::failed to decode PeerStatusUpdate",
                        e,
                    )
                    null
                }
            } ?: return
            val updatedStageStatus = payload.stage_type?.toRtkStageStatus()
            if (updatedStageStatus == null) {
                RtkLogger.warn("StageController.handle PEER_STAGE_STATUS_UPDATE socket event::stage status received is null")
                return
            }
            // Updates about the local participant take the self path; all others update the
            // matching remote peer.
            if (payload.peer_id == self.id) {
                handleSelfStageStatusUpdate(updatedStageStatus)
            } else {
                // Listeners and grid refreshes run only when the participant controller returns a
                // result for this peer.
                participantController.updatePeerStageStatus(
                    peerId = payload.peer_id,
                    updatedStageStatus = updatedStageStatus,
                )?.let { result ->
                    val oldStageStatus = result.oldStageStatus
                    emitEvent {
                        onPeerStageStatusUpdated(
                            participant = result.updatedPeer,
                            oldStageStatus = oldStageStatus,
                            newStageStatus = updatedStageStatus,
                        )
                    }
                    // a peer joining or leaving the stage needs a refresh of the grid participants
                    when (updatedStageStatus) {
                        // runBlocking blocks the thread handling the socket event until the grid
                        // refresh completes.
                        StageStatus.ON_STAGE ->
                            runBlocking {
                                refreshGridParticipantsIfViewModeActive()
                            }

                        StageStatus.OFF_STAGE -> {
                            // Leaving only refreshes the grid if the peer had been ON_STAGE. A
                            // cancelled or denied request, REQUESTED to OFF, does not.
                            if (oldStageStatus == StageStatus.ON_STAGE) {
                                runBlocking {
                                    refreshGridParticipantsIfViewModeActive()
                                }
                            }
                        }

                        StageStatus.REQUESTED_TO_JOIN_STAGE -> {
                            // Hosts hear of a new request only on the OFF_STAGE to
                            // REQUESTED_TO_JOIN_STAGE step. A repeated REQUESTED update does not
                            // fire it again.
                            if (oldStageStatus == StageStatus.OFF_STAGE && self.permissions.host.canAcceptRequests) {
                                emitEvent {
                                    onNewStageAccessRequest(result.updatedPeer)
                                }
                            }
                        }

                        else -> {}
                    }
                }
            }
        } else if (event == RoomSocketEvent.GET_STAGE_REQUESTS.id) {
            // A null payload counts as an empty list and clears the requests. Unlike onRoomJoined,
            // the update event fires here even when the list is empty.
            if (self.permissions.host.canAcceptRequests) {
                RtkLogger.info("StageController.handleStageSocketEvent::stage requests updated")
                val payload = if (payload == null) {
                    GetStageRequestsResponse(stage_requests = emptyList())
                } else {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(payload)
                    } catch (e: Exception) {
                        RtkLogger.warn("StageController.handle GET_STAGE_REQUESTS socket event::failed to decode GetStageRequestsResponse")
                        null
                    } ?: GetStageRequestsResponse(stage_requests = emptyList())
                }

                refreshAccessRequests(payload.stage_requests)

                emitEvent {
                    onStageAccessRequestsUpdated(accessRequests)
                }
            }
        } else if (event == RoomSocketEvent.GRANT_STAGE_REQUEST.id) {
            // Participants with ALLOWED stage access never send a request, since requestAccess
            // accepts them locally, so grant and deny events are ignored for them.
            if (self.permissions.miscellaneous.stageAccess != MediaPermission.ALLOWED) {
                updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
                emitEvent { onStageAccessRequestAccepted() }
            }
        } else if (event == RoomSocketEvent.DENY_STAGE_REQUEST.id) {
            if (self.permissions.miscellaneous.stageAccess != MediaPermission.ALLOWED) {
                updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
                emitEvent { onStageAccessRequestRejected() }
            }
        }
    }

    /**
     * Writes only when the status changes, unless forced. emit=false lets the livestream paths do
     * media-room work first and emit later by comparing before and after. Listeners are notified
     * in this order: stage, self, then the participant update.
     */
    private fun updateSelfStageStatusAndEmit(
        stageStatus: StageStatus,
        forceUpdate: Boolean = false,
        emit: Boolean = true,
    ) {
        val oldStageStatus = self.stageStatus
        if (oldStageStatus != stageStatus || forceUpdate) {
            self._stageStatus = stageStatus
            if (emit) {
                emitEvent {
                    onStageStatusUpdated(oldStageStatus, stageStatus)
                }
                selfController.emitEvent {
                    it.onUpdate(self)
                }
                participantController.triggerOnUpdate()
            }
        }
    }

    private fun handleSelfStageStatusUpdate(updatedStageStatus: StageStatus) {
        // Captured before the webinar update below, because that update would make the stored
        // status equal to the incoming one.
        val isRedundantEvent = self.stageStatus == updatedStageStatus

        // Only webinars store the server's status directly. In livestreams only OFF_STAGE is
        // applied, in the branch below; ON_STAGE there is set by join.
        if (meetingType == RtkMeetingType.WEBINAR) {
            updateSelfStageStatusAndEmit(updatedStageStatus)
        }
        // Self going ON_STAGE only needs a grid refresh.
        if (updatedStageStatus == StageStatus.ON_STAGE) {
            runBlocking { refreshGridParticipantsIfViewModeActive() }
            return
        } else if (updatedStageStatus == StageStatus.OFF_STAGE) {
            if (meetingType == RtkMeetingType.WEBINAR) {
                // A redundant OFF_STAGE still refreshes the grid, but neither stops media again
                // nor re-announces the removal.
                if (!isRedundantEvent) {
                    disableMediaProduction()
                }
                runBlocking { refreshGridParticipantsIfViewModeActive() }
                if (!isRedundantEvent) {
                    emitEvent { onRemovedFromStage() }
                }
            } else if (meetingType == RtkMeetingType.LIVESTREAM) {
                // Livestream removal follows the same silent-update, leave-media-room, then emit
                // order as leave, and then tells listeners about the removal.
                if (!isRedundantEvent) {
                    val oldStageStatus = self.stageStatus
                    updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE, emit = false)
                    runBlocking {
                        roomNodeController.leaveMediaRoomExt(
                            leaveStateReason = "stageLeft",
                        )
                    }
                    val newStageStatus = self.stageStatus
                    if (oldStageStatus != newStageStatus) {
                        emitEvent {
                            onStageStatusUpdated(oldStageStatus, newStageStatus)
                        }
                        selfController.emitEvent {
                            it.onUpdate(self)
                        }
                        participantController.triggerOnUpdate()
                    }
                    emitEvent { onRemovedFromStage() }
                }
            }
        }
    }

    private fun refreshAccessRequests(updatedStageRequests: List<StageRequest>) {
        // The list is cleared and rebuilt in server order. Example: requests for a, b and c, with
        // b not joined, leave [a, c].
        stageRequests.clear()
        updatedStageRequests.forEach { stageRequest ->
            participantController.joinedParticipants.find { it.id == stageRequest.peer_id }?.also {
                stageRequests.add(it)
            }
        }
    }

    private suspend fun refreshGridParticipantsIfViewModeActive() {
        // Grid participants refresh only while the participant controller is on page 0.
        if (participantController.currentPageNumber == 0) {
            participantController.refreshGridParticipants()
        }
    }

    private fun disableMediaProduction() {
        // Turns off self audio, video and screen share with no-op callbacks, then stops local
        // audio and video capture through mediaUtils.
        self.disableAudio {}
        self.disableVideo {}
        self.disableScreenShare {}
        mediaUtils.stopAudio()
        mediaUtils.stopVideo()
    }

    private suspend fun getStagePeers(): List<Peer> {
        // An exception from the request itself propagates to the caller; join catches and logs it.
        val response = socketService.request(RoomSocketEvent.GET_ROOM_PEERS_INFO.id)
        // A null response or a decode failure both yield an empty peer list.
        return response?.let {
            try {
                RoomPeersInfoResponse.ADAPTER.decode(it).peers
            } catch (e: Exception) {
                RtkLogger.warn("StageController.getStagePeers::decode RoomPeersInfoResponse failed")
                emptyList<Peer>()
            }
        } ?: run {
            RtkLogger.warn("StageController.getStagePeers::socket response is null")
            emptyList<Peer>()
        }
    }
}
