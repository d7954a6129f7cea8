/*
 * The meeting socket as the controllers use it: event subscriptions, request/response and sends
 * over a Sockrates connection, and the event numbers both sides agree on.
 */
package com.mireto.realtimekit.socket.socketservice

import com.mireto.realtimekit.internal.sockrates.Sockrates
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.utils.Result
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Receives the numeric event, the message id (which can be null, as it is for sends) and the raw
 * payload bytes.
 */
interface SocketServiceEventListener {
    fun onEvent(event: Int, eventId: String?, payload: ByteArray?)
}

interface SocketServiceConnectionStateListener {
    fun onConnectionStateChanged(newState: WebSocketConnectionState)
}

/**
 * Controllers subscribe by event number, use request when they need an answer and send when they
 * do not, and build or tear down the connection through connect, disconnect and clear.
 */
interface SocketService {
    fun subscribe(event: Int, listener: SocketServiceEventListener)
    fun unsubscribe(event: Int, listener: SocketServiceEventListener)
    /**
     * Returns the response's payload bytes, or null when the response has none.
     */
    suspend fun request(event: Int, payload: ByteArray? = null): ByteArray?
    suspend fun send(event: Int, payload: ByteArray? = null)
    suspend fun connect()
    suspend fun disconnect()
    fun clear()
    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)
    fun setOnReconnectFailed(onReconnectFailed: () -> Unit)
    fun refreshUrl(newPeerId: String, oldPeerId: String)
}

/**
 * Subscribers are keyed by these numbers in one map shared with ChatSocketEvent and
 * PresetSocketEvent. The ranges 1–33, 50–56 and 60 do not overlap, and every number must stay
 * unique across all three enums.
 */
enum class RoomSocketEvent(val id: Int) {
    KICK(1),
    KICK_ALL(2),
    JOIN_ROOM(3),
    GET_ROOM_PEERS_INFO(4),
    PEER_JOINED(5),
    PEER_LEFT(6),
    PEER_STAGE_STATUS_UPDATE(7),
    GET_STAGE_REQUESTS(8),
    GET_STAGE_PEERS(9),
    GRANT_STAGE_REQUEST(10),
    DENY_STAGE_REQUEST(11),
    REQUEST_STAGE_ACCESS(12),
    JOIN_STAGE(13),
    LEAVE_STAGE(14),
    CANCEL_STAGE_REQUEST(15),
    TRANSCRIPT(16),
    HOST_MUTE_AUDIO(17),
    HOST_MUTE_VIDEO(18),
    KICK_PEER(19),
    BROADCAST_MESSAGE(20),
    BROADCAST_TO_MEETINGS(21),
    STORE_UPDATE(22),
    POLL_UPDATE(23),
    RECORDING_STATE(24),
    SWITCH_MEETING(25),
    GET_WAITLIST(26),
    ACCEPT_WAITLIST(27),
    REJECT_WAITLIST(28),
    WAITLIST_PEER_JOINED(29),
    WAITLIST_PEER_LEFT(30),
    PEER_AUDIO_MUTED(31),
    PEER_AUDIO_UNMUTED(32),
    PIN_PEER(33),
}

enum class ChatSocketEvent(val id: Int) {
    SEND(50),
    GET_MESSAGES(51),
    NEW_MESSAGE(52),
    EDIT(53),
    DELETE(54),
    PIN(55),
    GET_PAGINATED(56),
}

enum class PresetSocketEvent(val id: Int) {
    UPDATE_USER_PRESET(60),
}

class MediaSocketEventIdProvider {
    /**
     * Each call returns a fresh random UUID string.
     */
    fun nextId(): String = UUID.randomUUID().toString()
}

/** ws:// or wss:// for a base with a scheme; the public socket host for a bare domain. */
internal fun socketUrl(baseDomain: String, peerId: String, authToken: String): String {
    val base = when {
        baseDomain.startsWith("http://") -> "ws://" + baseDomain.removePrefix("http://").trimEnd('/')
        baseDomain.startsWith("https://") -> "wss://" + baseDomain.removePrefix("https://").trimEnd('/')
        else -> "wss://socket.$baseDomain"
    }
    return "$base/ws?peerId=$peerId&authToken=$authToken"
}

internal class SockratesSocketService(
    private val metaController: MetaController,
    private val connectionState: MutableStateFlow<WebSocketConnectionState>,
    private val scope: CoroutineScope,
) : SocketService {
    /**
     * Built from the meta values at construction time. refreshUrl is the only place that replaces
     * it.
     */
    private var sockrates = Sockrates(socketUrl(metaController.baseDomain, metaController.peerId, metaController.authToken))
    /**
     * The result listener is handed this service itself.
     */
    private val resultListener = SockratesSocketServiceResultListener(this)
    /**
     * Concurrent map plus copy-on-write lists, so subscribe and unsubscribe can run while
     * notifyEventSubscribers walks a snapshot of a listener list.
     */
    private val subscribers = ConcurrentHashMap<Int, CopyOnWriteArrayList<SocketServiceEventListener>>()
    private val connectionStateListeners = CopyOnWriteArrayList<SocketServiceConnectionStateListener>()
    var onReconnectFailed: (() -> Unit)? = null
        private set

    override fun subscribe(event: Int, listener: SocketServiceEventListener) {
        // addIfAbsent stores a listener only once per event, so subscribing the same object twice
        // still delivers each message to it once.
        subscribers.getOrPut(event) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    override fun unsubscribe(event: Int, listener: SocketServiceEventListener) {
        // Unsubscribing removes the listener but keeps the event's list, even when it becomes
        // empty.
        subscribers[event]?.remove(listener)
    }

    /**
     * Each request gets its own random message id. A failure becomes an IllegalStateException
     * naming the event number and the failure's class.
     */
    override suspend fun request(event: Int, payload: ByteArray?): ByteArray? =
        when (val result = sockrates.requestResponse(event, UUID.randomUUID().toString(), payload)) {
            is Result.Success -> result.value.payload?.toByteArray()
            is Result.Failure -> throw IllegalStateException("socket request $event failed: ${result.value::class.simpleName}")
        }

    override suspend fun send(event: Int, payload: ByteArray?) {
        // A send carries no message id and expects no reply. Any Failure is reported as "socket
        // not connected".
        val result = sockrates.send(event, null, payload)
        if (result is Result.Failure) throw IllegalStateException("socket send $event failed: socket not connected")
    }

    override suspend fun connect() {
        // The same result listener is passed to every connect. A Failure is rethrown as
        // IllegalStateException with the failure's class name.
        val result = sockrates.connect(resultListener)
        if (result is Result.Failure) {
            throw IllegalStateException("socket connect failed: ${result.value::class.simpleName}")
        }
    }

    override suspend fun disconnect() {
        sockrates.disconnect()
    }

    override fun clear() {
        // Drops every event subscription, so handlers that subscribed in init or in constructors
        // must subscribe again. Connection-state listeners and onReconnectFailed are kept.
        sockrates.clear()
        subscribers.clear()
    }

    /** A new listener hears the current state at once, then every change. */
    override fun addConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.add(listener)
        listener.onConnectionStateChanged(connectionState.value)
    }

    override fun setOnReconnectFailed(onReconnectFailed: () -> Unit) {
        this.onReconnectFailed = onReconnectFailed
    }

    override fun refreshUrl(newPeerId: String, oldPeerId: String) {
        // Only the Sockrates instance changes. Subscribers and listeners stay, and later connect,
        // request and send calls go to the new instance.
        sockrates = Sockrates(socketUrl(metaController.baseDomain, newPeerId, metaController.authToken))
    }

    fun notifyConnectionStateListeners(state: WebSocketConnectionState) {
        // The state flow is updated before listeners run, so a listener that reads connectionState
        // sees the new value.
        connectionState.value = state
        connectionStateListeners.forEach { it.onConnectionStateChanged(state) }
    }

    fun notifyEventSubscribers(message: SocketMessage) {
        // A message whose event has no subscribers is dropped. The payload is turned into a byte
        // array once for each listener, not shared between them.
        subscribers[message.event]?.forEach { it.onEvent(message.event, message.id, message.payload?.toByteArray()) }
    }
}
