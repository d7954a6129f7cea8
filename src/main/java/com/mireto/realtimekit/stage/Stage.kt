/*
 * Stage of webinars and livestreams: statuses, the controller contract, its listener and the
 * public wrapper.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The public form of a peer's stage status, mirroring WebSocketStageStatus.
 */
enum class StageStatus {
    ON_STAGE,
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE;

    companion object {
        /**
         * This when has no else branch, so a new WebSocketStageStatus value will not compile until
         * it is mapped here.
         */
        fun fromWebsocketStageStatus(status: WebSocketStageStatus): StageStatus = when (status) {
            WebSocketStageStatus.ON_STAGE -> ON_STAGE
            WebSocketStageStatus.OFF_STAGE -> OFF_STAGE
            WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE -> REQUESTED_TO_JOIN_STAGE
            WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE -> ACCEPTED_TO_JOIN_STAGE
        }
    }
}

/**
 * Every callback has an empty default body, so a listener overrides only what it needs.
 */
interface RtkStageEventListener {
    fun onStageStatusUpdated(oldStatus: StageStatus, newStatus: StageStatus) {}
    fun onStageAccessRequestsUpdated(accessRequests: List<RtkRemoteParticipant>) {}
    fun onPeerStageStatusUpdated(participant: RtkRemoteParticipant, oldStageStatus: StageStatus, newStageStatus: StageStatus) {}
    fun onNewStageAccessRequest(participant: RtkRemoteParticipant) {}
    fun onStageAccessRequestAccepted() {}
    fun onStageAccessRequestRejected() {}
    fun onRemovedFromStage() {}
}

/**
 * Subclasses supply the request and viewer lists, the socket wiring and the stage actions. Callers
 * must call init once after construction.
 */
abstract class BaseStageController(
    protected val selfParticipant: RtkSelfParticipant,
    protected val scope: CoroutineScope,
) : EventEmitter<RtkStageEventListener>(), InternalEvents {
    abstract val accessRequests: List<RtkRemoteParticipant>
    abstract val viewers: List<RtkRemoteParticipant>

    /**
     * setupEvents runs here rather than in the constructor, so subclass fields are already
     * initialised when it runs.
     */
    fun init() {
        setupEvents()
    }

    protected abstract fun setupEvents()

    override fun emitEvent(event: RtkStageEventListener.() -> Unit) {
        super.emitEvent(event)
    }

    /**
     * These suspend actions are reached from RtkStage, which launches each one on its scope.
     */
    abstract suspend fun requestAccess()
    abstract suspend fun denyAccess(userIds: List<String>)
    abstract suspend fun grantAccess(userIds: List<String>)
    abstract suspend fun join()
    abstract suspend fun leave()
    abstract suspend fun kick(userIds: List<String>)
    abstract suspend fun cancelRequestAccess()
}

/**
 * Each action is launched fire-and-forget on scope, so the caller gets no result or exception
 * back. Nothing here orders two calls against each other.
 */
class RtkStage internal constructor(
    val meetingType: RtkMeetingType,
    private val controller: BaseStageController,
    private val scope: CoroutineScope,
) {
    /**
     * Both lists are read from the controller on each access, not cached.
     */
    val accessRequests: List<RtkRemoteParticipant>
        get() = controller.accessRequests
    val viewers: List<RtkRemoteParticipant>
        get() = controller.viewers

    fun requestAccess() { scope.launch { controller.requestAccess() } }
    fun cancelRequestAccess() { scope.launch { controller.cancelRequestAccess() } }
    fun join() { scope.launch { controller.join() } }
    fun leave() { scope.launch { controller.leave() } }
    fun grantAccess(userIds: List<String>) { scope.launch { controller.grantAccess(userIds) } }
    fun denyAccess(userIds: List<String>) { scope.launch { controller.denyAccess(userIds) } }
    fun kick(userIds: List<String>) { scope.launch { controller.kick(userIds) } }
}

/**
 * Bridges synchronous socket callbacks into coroutines: each event starts its own coroutine. Two
 * events are handled in order only as far as scope's dispatcher runs launched coroutines in order.
 */
internal class SocketEventListener(
    private val scope: CoroutineScope,
    private val controller: StageSocketServiceController,
) : SocketServiceEventListener {
    override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
        scope.launch { controller.handleStageSocketEvent(event, payload) }
    }
}
