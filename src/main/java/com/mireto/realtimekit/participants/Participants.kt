/*
 * The participant roster's public view and listeners, the controller contract, and the grid
 * bookkeeping: which peers are active, which activations are pending, and how page 0 is filled.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.chat.MessageRateLimiter
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.handlers.RoomPeerInfo
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Public roster view; each list is read from the controllers at every access rather than cached.
 */
class RtkParticipants internal constructor(
    private val participantController: ParticipantController,
    private val hostController: IHostController,
    private val waitlistController: BaseWaitlistController,
) {
    val joined: List<RtkRemoteParticipant>
        get() = participantController.joinedParticipants.toSafeList()
    val active: List<RtkRemoteParticipant>
        get() = participantController.activeParticipants.toSafeList()
    val waitlisted: List<RtkRemoteParticipant>
        get() = waitlistController.waitlistedParticipants.toList()

    /** Sends [payload] to every other peer of the room; false, and nothing sent, beyond the broadcast rate limit. */
    fun broadcastMessage(type: String, payload: Map<String, Any>): Boolean {
        // Any rate-limit result other than Allowed returns false before anything is queued.
        if (participantController.broadcastRateLimiter.checkRateLimit() !is MessageRateLimiter.RateLimitCheckResult.Allowed) return false
        // Sending runs later on the self participant's serial scope, so true means accepted for
        // sending, not delivered.
        participantController.selfParticipant.serialScope.launch { participantController.broadcastMessage(type, payload) }
        return true
    }
}

/**
 * Every callback has an empty default body, so a listener overrides only the events it needs.
 */
interface RtkParticipantsEventListener {
    fun onUpdate(participants: RtkParticipants) {}
    fun onParticipantJoin(participant: RtkRemoteParticipant) {}
    fun onParticipantLeave(participant: RtkRemoteParticipant) {}
    fun onParticipantPinned(participant: RtkRemoteParticipant) {}
    fun onParticipantUnpinned(participant: RtkRemoteParticipant) {}
    fun onActiveSpeakerChanged(participant: RtkRemoteParticipant?) {}
    fun onActiveParticipantsChanged(active: List<RtkRemoteParticipant>) {}
    fun onScreenShareUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}
    fun onAudioUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}
    fun onVideoUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}
    fun onNewBroadcastMessage(type: String, payload: JsonObject) {}
}

interface RtkParticipantUpdateListener {
    fun onPinned(participant: RtkMeetingParticipant) {}
    fun onUnpinned(participant: RtkMeetingParticipant) {}
    fun onUpdate(participant: RtkMeetingParticipant) {}
    fun onScreenShareUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}
    fun onAudioUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}
    fun onVideoUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}
}

/**
 * Internal grid and roster contract; refresh and force default to false where given.
 */
internal interface IParticipantController {
    val currentActiveGridParticipants: Set<String>
    val currentPageNumber: Int
    val gridPagesInfo: GridInfo
    fun getVideoView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView?
    fun getScreenShareView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView?
    fun onParticipantVideoMuted(participant: RtkRemoteParticipant)
    fun onParticipantVideoUnmuted(participant: RtkRemoteParticipant, videoTrack: VideoTrack)
    fun handleRoomJoined(peers: List<WebSocketMeetingPeerUser>)
    fun updateActiveParticipantsWithPriorities(peersWithPriority: List<PeerWithPriority>, refresh: Boolean = false)
    suspend fun updateActiveParticipants(peerIds: List<String>, force: Boolean)
    suspend fun broadcastMessage(type: String, data: Map<String, Any>)
    suspend fun broadcastMessageToMeetings(type: String, meetingIds: List<String>, data: Map<String, Any>)
    suspend fun refreshGridParticipants(force: Boolean = false)
    fun onSelectedPeersDiff(entries: List<PeerWithPriority>)
    suspend fun setPage(newPageNumber: Int)
    fun onPeerScreenShareStarted(participant: RtkRemoteParticipant)
    fun onPeerScreenSharedEnded(participant: RtkRemoteParticipant)
    fun addParticipantUpdateListener(
        rtkMeetingParticipant: RtkMeetingParticipant,
        rtkParticipantUpdateListener: RtkParticipantUpdateListener,
    )
    fun removeParticipantUpdateListener(
        rtkMeetingParticipant: RtkMeetingParticipant,
        rtkParticipantUpdateListener: RtkParticipantUpdateListener,
    )
    fun removeParticipantUpdateListeners(rtkMeetingParticipant: RtkMeetingParticipant)
    suspend fun handleSocketServiceRoomJoined()
    fun updatePeerStageStatus(peerId: String, updatedStageStatus: StageStatus): UpdatePeerStageStatusResult?
    fun handleSelfPeerIdChange(oldPeerId: String, newPeerId: String)

    /**
     * Carries the stage status before the change and the participant after it; the two getters
     * below are other names for the same values.
     */
    data class UpdatePeerStageStatusResult(
        val originalStageStatus: StageStatus,
        val updatedParticipant: RtkRemoteParticipant,
    ) {
        val oldStageStatus: StageStatus get() = originalStageStatus
        val updatedPeer: RtkRemoteParticipant get() = updatedParticipant
    }
}

data class GridInfo(
    val totalPages: Int,
    val currentPageNumber: Int,
    val hasNextPage: Boolean,
    val hasPreviousPage: Boolean,
)

data class GridTransition(val toActivate: Set<String>, val toDeactivate: Set<String>)

data class PeerWithPriority(val peerId: String, val priority: Int)

/** Active ids on the grid, the peers the SFU consumes, and activations still in flight. */
internal class GridState {
    /**
     * Ids shown on the grid; replaced wholesale by updateActiveParticipants.
     */
    private val activePeers = mutableSetOf<String>()
    /**
     * Peers whose activation has completed on the media side; only markPeerActivated adds and
     * markPeerDeactivated removes.
     */
    private val activatedPeers = mutableSetOf<String>()
    private val pendingActivationIds = mutableSetOf<String>()
    private val pendingDeactivationIds = mutableSetOf<String>()

    /**
     * Every getter and mutator locks on this instance, and the getters return copies so callers
     * never hold the lock while iterating.
     */
    val activeParticipantIds: Set<String>
        @Synchronized get() = activePeers.toSet()

    val pendingActivations: Set<String>
        @Synchronized get() = pendingActivationIds.toSet()

    @Synchronized
    fun addPendingActivation(peerId: String) {
        pendingActivationIds.add(peerId)
    }

    @Synchronized
    fun addPendingDeactivation(peerId: String) {
        pendingDeactivationIds.add(peerId)
    }

    /**
     * Completing an activation moves the id from pending into activated in one locked step.
     */
    @Synchronized
    fun markPeerActivated(peerId: String) {
        pendingActivationIds.remove(peerId)
        activatedPeers.add(peerId)
    }

    @Synchronized
    fun markPeerDeactivated(peerId: String) {
        pendingDeactivationIds.remove(peerId)
        activatedPeers.remove(peerId)
    }

    @Synchronized
    fun updateActiveParticipants(peerIds: Set<String>) {
        activePeers.clear()
        activePeers.addAll(peerIds)
    }

    @Synchronized
    fun calculateTransitions(peerIds: Set<String>): GridTransition = GridTransition(
        toActivate = peerIds - activatedPeers - pendingActivationIds,
        toDeactivate = activatedPeers - peerIds - pendingDeactivationIds,
    )

    @Synchronized
    fun clear() {
        activePeers.clear()
        activatedPeers.clear()
        pendingActivationIds.clear()
        pendingDeactivationIds.clear()
    }
}

/** Selected peers first in their order, then the other selectable peers, self excluded, up to the page size. */
internal fun buildPage0PeerList(
    selfParticipantId: String,
    selectedPeerIds: List<String>,
    selectableParticipantIds: Set<String>,
    maxParticipantsPerPage: Int,
): List<String> {
    // LinkedHashSet keeps the first-insertion order and ignores duplicates.
    val ordered = LinkedHashSet<String>()
    // Selected ids that are not selectable are dropped, so the selection cannot bring in unknown
    // peers.
    selectedPeerIds.filter { it in selectableParticipantIds }.forEach { ordered.add(it) }
    // Ids already added keep their earlier position; the rest follow in the selectable set's
    // iteration order.
    ordered.addAll(selectableParticipantIds)
    // Self is removed after ordering so it never takes a slot; e.g. self s, selected [b, x, a],
    // selectable {a, b, c, s}, page 3 gives [b, a, c].
    ordered.remove(selfParticipantId)
    // A zero or negative page size gives an empty page.
    return ordered.take(maxOf(maxParticipantsPerPage, 0))
}

/** Activates joined peers together (the rest stay pending until they join) and deactivates the others one by one. */
internal suspend fun CoroutineScope.executeGridTransitionBlock(
    transitions: GridTransition,
    participantController: ParticipantController,
) {
    // Joined ids are taken once as a snapshot, before any coroutine is launched.
    val joinedIds = participantController.joinedParticipants.map { it.id }.toSet()
    // Ids not yet joined are not activated or marked here, so their pending entry stays in
    // GridState.
    val toActivate = transitions.toActivate.filter { it in joinedIds }
    if (toActivate.isNotEmpty()) {
        // A single batched call for all joined peers; they are marked activated only after
        // activatePeers returns, and none are marked if it throws.
        launch {
            participantController.roomNodeController.activatePeers(toActivate)
            toActivate.forEach { participantController.gridState.markPeerActivated(it) }
        }
    }
    // Each deactivation runs in its own child coroutine, so one slow or failing peer does not hold
    // up the rest.
    transitions.toDeactivate.forEach { peerId ->
        launch { participantController.deactivatePeerInGrid(peerId) }
    }
}

/** A repeat join only changes a known peer's stage status when the server reports a different one. */
internal fun shouldReconcileStageStatus(incoming: StageStatus, existing: StageStatus): Boolean = incoming != existing

/** A peer seen on the media side that the socket room has not told us about. */
internal fun String.isMediaOnlyPeer(usedPeerIds: Set<String>): Boolean = !usedPeerIds.contains(this)

/**
 * Blank ids, self and hidden peers are all left out of the room roster.
 */
internal fun RoomPeerInfo.shouldSkipRoomPeer(selfPeerId: String, hiddenPeerIds: Set<String>): Boolean =
    peerId.isBlank() || peerId == selfPeerId || peerId in hiddenPeerIds

/**
 * A blank peer id yields null instead of a participant.
 */
internal fun WebSocketMeetingPeerUser.Companion.toRtkRemoteParticipant(
    meetingPeer: WebSocketMeetingPeerUser,
    selfParticipant: RtkSelfParticipant,
    participantController: ParticipantController,
    hostController: IHostController,
): RtkRemoteParticipant? {
    if (meetingPeer.id.isBlank()) return null
    // isHost and the third flag are fixed at false here, and host permissions come from the local
    // participant.
    return RtkRemoteParticipant(
        id = meetingPeer.id,
        userId = meetingPeer.userId,
        name = meetingPeer.name,
        picture = meetingPeer.picture,
        isHost = false,
        customParticipantId = meetingPeer.customParticipantId,
        flags = ParticipantFlags(meetingPeer.flags.recorder, meetingPeer.flags.hiddenParticipant, false),
        presetName = meetingPeer.metadata.deviceType.orEmpty(),
        selfHostPermissions = selfParticipant.permissions.host,
        participantController = participantController,
        hostController = hostController,
    ).also {
        // Stage status and screen-share state are set after construction through the backing
        // fields.
        it._stageStatus = StageStatus.fromWebsocketStageStatus(meetingPeer.stageStatus)
        it._screenShareEnabled = meetingPeer.screenShareEnabled
    }
}
