/*
 * Listener plumbing: emitters with a listener list, multicasters keyed by id, the internal events
 * that controllers exchange, and the public room events with the controller that delivers them to
 * the app's RtkMeetingRoomEventListener.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.RtkMeetingRoomEventListener
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap

open class EventEmitter<T> {
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while an emit is iterating, and that
     * emit keeps working on its own snapshot.
     */
    private val listeners = CopyOnWriteArrayList<T>()

    fun addListener(listener: T) {
        // Duplicates are skipped, so adding the same listener twice still delivers each event to
        // it once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: T) {
        listeners.remove(listener)
    }

    /**
     * Adds the other emitter's listeners to this one, skipping any already present. The other
     * emitter keeps its own listeners.
     */
    fun copy(other: EventEmitter<T>) {
        other.listeners.forEach { addListener(it) }
    }

    fun dispose() {
        listeners.clear()
    }

    /**
     * Open so subclasses can change delivery. A listener that throws ends the loop, later
     * listeners miss the event, and the exception reaches the caller of emitEvent.
     */
    open fun emitEvent(event: (T) -> Unit) {
        listeners.forEach { event(it) }
    }
}

/**
 * Listeners are grouped by key. A key's list is created on its first add and is removed only by
 * clearListeners or clearAll, so removing the last listener leaves an empty list behind.
 */
class EventMulticaster<K, L> {
    private val listeners = ConcurrentHashMap<K, CopyOnWriteArrayList<L>>()

    fun addListener(key: K, listener: L) {
        // getOrPut followed by addIfAbsent keeps each listener at most once per key.
        listeners.getOrPut(key) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun removeListener(key: K, listener: L) {
        listeners[key]?.remove(listener)
    }

    fun clearListeners(key: K) {
        listeners.remove(key)
    }

    fun clearAll() {
        listeners.clear()
    }

    /**
     * Adds from's listeners to to without removing them from from. Nothing happens if from has no
     * list.
     */
    fun copyListeners(from: K, to: K) {
        listeners[from]?.forEach { addListener(to, it) }
    }

    /**
     * A key with no list is skipped without error.
     */
    fun multicastEvent(key: K, event: (L) -> Unit) {
        listeners[key]?.forEach { event(it) }
    }
}

/**
 * Offers only add and remove over an emitter supplied by the subclass, so public callers cannot
 * emit events.
 */
abstract class PublicAPIEmitter<T> {
    abstract val emitterSuperClass: EventEmitter<T>

    fun addListener(listener: T) = emitterSuperClass.addListener(listener)

    fun removeListener(listener: T) = emitterSuperClass.removeListener(listener)
}

/**
 * Every method has an empty default body, so each controller overrides only the internal events it
 * handles.
 */
interface InternalEvents {
    fun onRoomJoined(peers: List<WebSocketMeetingPeerUser>, pinnedPeerId: String?, stageStatus: WebSocketStageStatus) {}
    fun onWaitlistEntryAccepted() {}
    fun onWaitlistEntryRejected() {}
    fun connectToRoomNode() {}
    fun connectMedia() {}
    fun reconnectMedia() {}
    fun cancelMediaReconnect() {}
    fun disconnectMedia() {}
    fun disconnectFromRoomNode() {}
    fun onSelfPeerIdChanged(oldPeerId: String, newPeerId: String) {}
    fun createProducers() {}
    fun onLeaveMediaRoom() {}
    fun rejoinRoom() {}
}

sealed class RtkEventType {
    object OnMeetingRoomInitStarted : RtkEventType()
    class OnMeetingRoomInitCompleted(
        val client: RealtimeKitClient,
        val permissions: SelfPermissions,
        val plugins: List<RtkPlugin>,
    ) : RtkEventType()
    class OnMeetingRoomInitFailed(val error: MeetingError) : RtkEventType()
    class OnMeetingRoomJoinFailed(val error: MeetingError) : RtkEventType()
    object OnMeetingRoomLeaveStarted : RtkEventType()
    object OnMeetingRoomLeave : RtkEventType()
    object OnMeetingEnded : RtkEventType()
    class OnScreenShareUpdate(val participants: List<RtkRemoteParticipant>) : RtkEventType()
    class OnPluginsUpdates(val plugins: List<RtkPlugin>) : RtkEventType()
    class OnMediaConnectionUpdate(val update: MediaConnectionUpdate) : RtkEventType()
    class OnSocketConnectionUpdate(val state: SocketConnectionState) : RtkEventType()
}

interface IEventController {
    fun triggerEvent(event: RtkEventType)
    fun dispose()
}

/**
 * Each event is mapped to the matching listener call. Screen share and plugin updates reach no
 * room listener and are dropped here. Init-completed carries the client, permissions and plugins,
 * but listeners receive none of them.
 */
class EventController : EventEmitter<RtkMeetingRoomEventListener>(), IEventController {
    override fun triggerEvent(event: RtkEventType) {
        when (event) {
            is RtkEventType.OnMeetingRoomInitStarted -> emitEvent { it.onMeetingInitStarted() }
            is RtkEventType.OnMeetingRoomInitCompleted -> emitEvent { it.onMeetingInitCompleted() }
            is RtkEventType.OnMeetingRoomInitFailed -> emitEvent { it.onMeetingInitFailed(event.error) }
            is RtkEventType.OnMeetingRoomJoinFailed -> emitEvent { it.onMeetingRoomJoinFailed(event.error) }
            is RtkEventType.OnMeetingRoomLeaveStarted -> emitEvent { it.onMeetingRoomLeaveStarted() }
            is RtkEventType.OnMeetingRoomLeave -> emitEvent { it.onMeetingRoomLeaveCompleted() }
            is RtkEventType.OnMeetingEnded -> emitEvent { it.onMeetingEnded() }
            is RtkEventType.OnMediaConnectionUpdate -> emitEvent { it.onMediaConnectionUpdate(event.update) }
            is RtkEventType.OnSocketConnectionUpdate -> emitEvent { it.onSocketConnectionUpdate(event.state) }
            is RtkEventType.OnScreenShareUpdate, is RtkEventType.OnPluginsUpdates -> {}
        }
    }
}
