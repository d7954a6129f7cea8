/*
 * The waiting room over the meeting socket: hosts fetch, accept and reject waiting peers; every
 * peer hears when it is let in or turned away.
 */
package com.mireto.realtimekit.waitingroom.hive

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import kotlinx.coroutines.CoroutineScope
import socket.livestreaming.GrantStageAccessRequest
import socket.room.Peer
import socket.room.PeerStatusUpdate
import socket.room.RoomPeersInfoResponse

/**
 * Sends host requests over the socket service. Accept and reject both encode a
 * GrantStageAccessRequest with the same peer id list and differ only in the event id.
 */
internal class DefaultWaitlistHostSocketHandler(
    private val socketService: SocketService,
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider,
) {
    /**
     * A null response gives an empty list. Otherwise the bytes are decoded as
     * RoomPeersInfoResponse and its peers are returned. A decode exception is not caught here and
     * reaches the caller.
     */
    suspend fun getWaitlist(): List<Peer> =
        socketService.request(RoomSocketEvent.GET_WAITLIST.id)?.let { RoomPeersInfoResponse.ADAPTER.decode(it).peers }
            ?: emptyList()

    /**
     * All ids go out in one message. Any value send returns is not read, so returning normally
     * means only that sending did not throw.
     */
    suspend fun accept(peerIds: List<String>) {
        socketService.send(RoomSocketEvent.ACCEPT_WAITLIST.id, GrantStageAccessRequest(peer_ids = peerIds).encode())
    }

    suspend fun reject(peerIds: List<String>) {
        socketService.send(RoomSocketEvent.REJECT_WAITLIST.id, GrantStageAccessRequest(peer_ids = peerIds).encode())
    }
}

internal class HiveWaitlistSubscription(private val socketService: SocketService) {
    /**
     * One listener instance is registered for all four event ids. It drops the eventId string and
     * forwards only the event number and the payload to onEvent.
     */
    fun subscribe(onEvent: (Int, ByteArray?) -> Unit) {
        val listener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) = onEvent(event, payload)
        }
        listOf(
            RoomSocketEvent.WAITLIST_PEER_JOINED,
            RoomSocketEvent.WAITLIST_PEER_LEFT,
            RoomSocketEvent.ACCEPT_WAITLIST,
            RoomSocketEvent.REJECT_WAITLIST,
        ).forEach { socketService.subscribe(it.id, listener) }
    }
}

/**
 * Turns incoming socket events into waitlist changes and internal events, and maps host actions
 * onto the socket handler, wrapping each outcome in a Result.
 */
internal class HiveWaitlistController(
    private val hostSocketHandler: DefaultWaitlistHostSocketHandler,
    subscription: HiveWaitlistSubscription,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    selfParticipant: RtkSelfParticipant,
    scope: CoroutineScope,
    participantController: ParticipantController,
    hostController: IHostController,
) : BaseWaitlistController(selfParticipant, scope, participantController, hostController) {

    init {
        // The subscription is made in init, so events are handled from construction onward. Any
        // event number outside the four branches matches nothing and is ignored.
        subscription.subscribe { event, payload ->
            when (event) {
                // One join payload can list several peers, and each is added in turn. A null
                // payload is skipped.
                RoomSocketEvent.WAITLIST_PEER_JOINED.id -> payload?.let {
                    RoomPeersInfoResponse.ADAPTER.decode(it).peers.forEach { peer -> addPeer(peer) }
                }
                // Only peer_id is read from the status update and passed to the base class
                // removal.
                RoomSocketEvent.WAITLIST_PEER_LEFT.id -> payload?.let {
                    removeParticipantFromWaitlist(PeerStatusUpdate.ADAPTER.decode(it).peer_id)
                }
                // Accept and reject events carry no payload that is read here. The internal
                // emitter learns only which of the two happened.
                RoomSocketEvent.ACCEPT_WAITLIST.id -> internalEventsEmitter.emitEvent { it.onWaitlistEntryAccepted() }
                RoomSocketEvent.REJECT_WAITLIST.id -> internalEventsEmitter.emitEvent { it.onWaitlistEntryRejected() }
            }
        }
    }

    /**
     * flags may be null, and then the preset name passed on is null too.
     */
    private fun addPeer(peer: Peer) = addParticipantToWaitlist(
        peer.peer_id,
        peer.user_id,
        peer.display_name,
        peer.display_picture_url,
        peer.custom_participant_id,
        peer.flags?.preset_name,
    )

    override suspend fun prefetchWaitlistIfHost() {
        // Without the canAcceptRequests permission, no request is sent and the waitlist is left as
        // it is.
        if (!selfPermissions.host.canAcceptRequests) return
        // Each fetched peer goes through the same addPeer path as a live join event.
        hostSocketHandler.getWaitlist().forEach { addPeer(it) }
    }

    /**
     * After sending every id in one accept request, returns the list it was given as the success
     * value.
     */
    override suspend fun acceptAllWaitingRequestsInternal(waitlist: List<RtkRemoteParticipant>) =
        runCatchingResult { hostSocketHandler.accept(waitlist.map { it.id }); waitlist }

    override suspend fun rejectAllWaitingRequestsInternal(waitlist: List<RtkRemoteParticipant>) =
        runCatchingResult { hostSocketHandler.reject(waitlist.map { it.id }); waitlist }

    /**
     * The single-peer variants send a one-element id list and succeed with Unit.
     */
    override suspend fun acceptWaitlistedRequestInternal(waitlistedParticipant: RtkRemoteParticipant) =
        runCatchingResult { hostSocketHandler.accept(listOf(waitlistedParticipant.id)) }

    override suspend fun rejectWaitlistedRequestInternal(waitlistedParticipant: RtkRemoteParticipant) =
        runCatchingResult { hostSocketHandler.reject(listOf(waitlistedParticipant.id)) }

    /**
     * Inline, so the block may call suspend functions from its suspend callers. Any Exception from
     * encoding or sending becomes Result.Failure, while other Throwables propagate.
     */
    private inline fun <T> runCatchingResult(block: () -> T): Result<T, Exception> = try {
        Result.Success(block())
    } catch (e: Exception) {
        Result.Failure(e)
    }
}
