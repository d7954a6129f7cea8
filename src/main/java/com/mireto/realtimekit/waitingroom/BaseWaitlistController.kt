/*
 * Holds the local list of waiting-room participants and applies host accept/reject actions to it.
 * Each public action checks the host's canAcceptRequests permission, calls an abstract transport
 * method, and changes the list only on Result.Success. Subclasses feed server events in through
 * the protected add, remove and joined helpers. Every event emitted here also pushes a fresh
 * RtkParticipants snapshot to the participant controller. The InternalEvents lifecycle overrides
 * only run the interface defaults.
 */
package com.mireto.realtimekit.waitingroom

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.utils.Result

import kotlinx.coroutines.CoroutineScope

internal abstract class BaseWaitlistController(
    protected val selfParticipant: RtkSelfParticipant,
    protected val scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val hostController: IHostController,
): EventEmitter<RtkWaitlistEventListener>(), InternalEvents, IWaitlistController {

    /**
     * Mutated only by this class's methods and kept free of duplicate ids by
     * addParticipantToWaitlist. It is a plain ArrayList, so callers mutating it from several
     * coroutines at once are not synchronised.
     */
    override val waitlistedParticipants: ArrayList<RtkRemoteParticipant> = arrayListOf()
    /**
     * Read once at construction. Every permission check below uses this same SelfPermissions
     * reference from selfParticipant.
     */
    protected val selfPermissions: SelfPermissions = selfParticipant.permissions

    override suspend fun acceptAllWaitingRequests() {
        if(selfPermissions.host.canAcceptRequests.not()) {
            RtkLogger.warn("WaitlistController::acceptAllWaitingRequests::self cannot accept requests")
            return
        }
        if(waitlistedParticipants.isEmpty()) {
            RtkLogger.info("WaitlistController::acceptAllWaitingRequests::waiting room empty")
            return
        }
        // The transport call suspends, and the live list may change meanwhile, so it is handed an
        // immutable copy.
        val waitlistedPeers = waitlistedParticipants.toList()
        when(val result = acceptAllWaitingRequestsInternal(waitlist = waitlistedPeers)) {
            is Result.Failure -> {
                RtkLogger.error("WaitlistController::acceptAllWaitingRequests", result.value)
            }
            is Result.Success -> {
                // Only the participants returned in the Success value are removed and announced.
                // For example, if 3 are waiting and 2 come back, 1 stays in the list and no event
                // fires for it.
                waitlistedParticipants.removeAll(result.value)
                result.value.forEach {
                    emitEvent { onWaitListParticipantAccepted(it) }
                }
            }
        }
    }

    override suspend fun rejectAllWaitingRequests() {
        if(selfPermissions.host.canAcceptRequests.not()) {
            RtkLogger.warn("WaitlistController::rejectAllWaitingRequests::self cannot reject requests")
            return
        }
        if(waitlistedParticipants.isEmpty()) {
            RtkLogger.info("WaitlistController::rejectAllWaitingRequests::waiting room empty")
            return
        }
        // The same snapshot reasoning as the accept path applies here.
        val waitlistedPeers = waitlistedParticipants.toList()
        when(val result = rejectAllWaitingRequestsInternal(waitlist = waitlistedPeers)) {
            is Result.Failure -> {
                RtkLogger.error("WaitlistController::rejectAllWaitingRequests", result.value)
            }
            is Result.Success -> {
                waitlistedParticipants.removeAll(result.value)
                result.value.forEach {
                    emitEvent { onWaitListParticipantRejected(it) }
                }
            }
        }
    }

    /**
     * The participant is not checked against the waitlist. On success, remove is a no-op for an
     * unknown participant, but the accepted event is still emitted.
     */
    override suspend fun acceptWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant) {
        if(selfPermissions.host.canAcceptRequests.not()) {
            RtkLogger.warn("WaitlistController::acceptWaitlistedRequest::self cannot accept request")
            return
        }
        when(val result = acceptWaitlistedRequestInternal(realtimeKitRemoteParticipant)) {
            is Result.Failure -> {
                RtkLogger.error("WaitlistController::acceptWaitlistedRequest::failed for ${realtimeKitRemoteParticipant.id}", result.value)
            }
            is Result.Success -> {
                waitlistedParticipants.remove(realtimeKitRemoteParticipant)
                emitEvent { onWaitListParticipantAccepted(realtimeKitRemoteParticipant) }
            }
        }

    }

    /**
     * As with accept, rejection proceeds and emits an event even for a participant not currently
     * in the list.
     */
    override suspend fun rejectWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant) {
        if(selfPermissions.host.canAcceptRequests.not()) {
            RtkLogger.warn("WaitlistController::rejectWaitlistedRequest::self cannot reject request")
            return
        }
        when(val result = rejectWaitlistedRequestInternal(realtimeKitRemoteParticipant)) {
            is Result.Failure -> {
                RtkLogger.error("WaitlistController::rejectWaitlistedRequest::failed for ${realtimeKitRemoteParticipant.id}", result.value)
            }
            is Result.Success -> {
                waitlistedParticipants.remove(realtimeKitRemoteParticipant)
                emitEvent { onWaitListParticipantRejected(realtimeKitRemoteParticipant) }
            }
        }
    }

    /**
     * Both the single and the bulk paths route through here, so each waitlist event also triggers
     * an onUpdate on the participant controller. For example, accepting 3 participants causes 3
     * onUpdate calls, each with a new RtkParticipants.
     */
    override fun emitEvent(event: RtkWaitlistEventListener.() -> Unit) {
        super.emitEvent(event)
        participantController.emitEvent { it.onUpdate(RtkParticipants(participantController, hostController, this@BaseWaitlistController)) }
    }

    /**
     * Should return exactly the participants the server handled, because the caller removes and
     * announces only those.
     */
    protected abstract suspend fun acceptAllWaitingRequestsInternal(waitlist: List<RtkRemoteParticipant>): Result<List<RtkRemoteParticipant>, Exception>

    protected abstract suspend fun rejectAllWaitingRequestsInternal(waitlist: List<RtkRemoteParticipant>): Result<List<RtkRemoteParticipant>, Exception>

    /**
     * A Unit result means success applies just to the participant that was passed in.
     */
    protected abstract suspend fun acceptWaitlistedRequestInternal(waitlistedParticipant: RtkRemoteParticipant): Result<Unit, Exception>

    protected abstract suspend fun rejectWaitlistedRequestInternal(waitlistedParticipant: RtkRemoteParticipant): Result<Unit, Exception>

    /**
     * Called when the server reports someone waiting. The participant always starts unpinned, with
     * all three ParticipantFlags false, and a null presetName becomes an empty string.
     */
    protected fun addParticipantToWaitlist(
        id: String,
        userId: String,
        displayName: String,
        picture: String?,
        customParticipantId: String?,
        presetName: String?,
    ) {
        val participant = RtkRemoteParticipant(
            id = id,
            userId = userId,
            name = displayName,
            picture = picture,
            isHost = false,
            customParticipantId = customParticipantId,
            flags = ParticipantFlags(false, false, false),
            presetName = presetName.orEmpty(),
            selfHostPermissions = selfPermissions.host,
            participantController = participantController,
            hostController = hostController
        )
        // A duplicate id is ignored with no event, so repeated join notifications cannot list
        // someone twice. The new object is discarded and the existing entry is kept.
        if(waitlistedParticipants.any { it.id == participant.id }) return
        waitlistedParticipants.add(participant)
        emitEvent { onWaitListParticipantJoined(participant) }
    }

    /**
     * An unknown peerId returns silently. Otherwise the participant leaves the list and listeners
     * get onWaitListParticipantClosed.
     */
    protected fun removeParticipantFromWaitlist(peerId: String) {
        val participant = waitlistedParticipants.firstOrNull { it.id == peerId } ?: return
        waitlistedParticipants.remove(participant)
        emitEvent { onWaitListParticipantClosed(participant) }
    }

    /**
     * Used when a waitlisted peer shows up as joined. It emits onWaitListParticipantAccepted
     * rather than closed, so listeners see the same event as a host acceptance.
     */
    protected fun refreshWaitlistOnPeerJoined(peerId: String) {
        val participant = waitlistedParticipants.firstOrNull { it.id == peerId } ?: return
        waitlistedParticipants.remove(participant)
        emitEvent { onWaitListParticipantAccepted(participant) } // todo: check if we need to differentiate between accepted and joined.
    }

    /**
     * This and the following overrides explicitly select the InternalEvents default implementation
     * and add no waitlist behaviour.
     */
    override fun connectToRoomNode() {
        super<InternalEvents>.connectToRoomNode()
    }

    override fun connectMedia() {
        super<InternalEvents>.connectMedia()
    }

    override fun reconnectMedia() {
        super<InternalEvents>.reconnectMedia()
    }

    override fun cancelMediaReconnect() {
        super<InternalEvents>.cancelMediaReconnect()
    }

    override fun disconnectMedia() {
        super<InternalEvents>.disconnectMedia()
    }

    override fun disconnectFromRoomNode() {
        super<InternalEvents>.disconnectFromRoomNode()
    }

    override fun onRoomJoined(peers: List<WebSocketMeetingPeerUser>, pinnedPeerId: String?, stage: WebSocketStageStatus) {
        super<InternalEvents>.onRoomJoined(peers, pinnedPeerId, stage)
    }

    override fun onSelfPeerIdChanged(oldPeerId: String, newPeerId: String) {
        super<InternalEvents>.onSelfPeerIdChanged(oldPeerId, newPeerId)
    }

    override fun onWaitlistEntryAccepted() {
        super<InternalEvents>.onWaitlistEntryAccepted()
    }

    override fun onWaitlistEntryRejected() {
        super<InternalEvents>.onWaitlistEntryRejected()
    }

    override fun createProducers() {
        super<InternalEvents>.createProducers()
    }

    override fun onLeaveMediaRoom() {
        super<InternalEvents>.onLeaveMediaRoom()
    }

    override fun rejoinRoom() {
        super<InternalEvents>.rejoinRoom()
    }
}
