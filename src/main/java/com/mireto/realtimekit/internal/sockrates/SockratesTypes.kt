/*
 * Types around the Sockrates websocket client: its settings, connection states, listeners and the
 * reasons a connect, send or request can fail.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.proto.SocketMessage
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal data class SockratesConfiguration(
    val pingTimeout: Duration = 30.seconds,
    val responseTimeout: Duration = 10.seconds,
    val clientInitiatedPingInterval: Duration = 10.seconds,
    val autoReconnect: Boolean = true,
    val retryConnectionOnFailure: Boolean = false,
    val disconnectOnPingTimeout: Boolean = true,
    val clientInitiatedPings: Boolean = true,
    val maxReconnectionAttempts: Int = 5,
)

/**
 * The four ready states of the WebSocket standard, listed here in a different order.
 */
internal enum class WebSocketReadyState { OPEN, CONNECTING, CLOSING, CLOSED }

/**
 * States that carry no data are objects compared by identity; Disconnected and the two attempt
 * states are data classes, so they compare by their fields.
 */
sealed class WebSocketConnectionState {
    object Connecting : WebSocketConnectionState()
    object Connected : WebSocketConnectionState()
    object Reconnected : WebSocketConnectionState()
    object ConnectFailed : WebSocketConnectionState()
    object Reconnecting : WebSocketConnectionState()
    object ReconnectFailed : WebSocketConnectionState()
    data class Disconnected(val code: Int, val reason: String?) : WebSocketConnectionState() {
        /**
         * Lets a 16-bit close code such as 1000 be passed directly; it widens to Int, so
         * Disconnected(1000.toShort(), r) equals Disconnected(1000, r).
         */
        constructor(code: Short, reason: String?) : this(code.toInt(), reason)
    }
    data class AttemptingReconnect(val attempt: Int) : WebSocketConnectionState()
    data class ReconnectAttemptFailed(val attempt: Int) : WebSocketConnectionState()
}

/**
 * Plain classes rather than data classes, so two messages with the same bytes or text are not
 * equal.
 */
sealed class WebSocketMessage {
    class Binary(val data: ByteArray) : WebSocketMessage()
    class Text(val text: String) : WebSocketMessage()
}

/**
 * All callbacks have empty defaults, so a listener overrides only what it needs; the two onMessage
 * overloads differ by parameter type, a raw frame or a decoded SocketMessage.
 */
internal interface SockratesWSListener {
    fun onOpen(sockrates: Sockrates) {}
    fun onClose(sockrates: Sockrates, code: Int, reason: String) {}
    fun onError(sockrates: Sockrates, error: Exception) {}
    fun onMessage(sockrates: Sockrates, message: WebSocketMessage) {}
    fun onMessage(client: Sockrates, message: SocketMessage) {}
    fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {}
}

internal interface SockratesEventListener {
    /**
     * The only member has no default body, so every listener must implement it; event is a numeric
     * id.
     */
    fun onEvent(socketSource: Sockrates, event: Int, socketMessage: SocketMessage)
}

sealed class ConnectFailureReason(val url: String) {
    class SocketAlreadyConnected(url: String) : ConnectFailureReason(url)
    class SocketAlreadyConnecting(url: String) : ConnectFailureReason(url)
    class SocketClosing(url: String) : ConnectFailureReason(url)
    class InvalidWebSocketUrl(url: String) : ConnectFailureReason(url)
    /**
     * Every case carries the url; only ConnectionError also holds the exception that caused it.
     */
    class ConnectionError(url: String, val exception: Exception) : ConnectFailureReason(url)
}

sealed class SendFailureReason {
    class SocketNotConnected(val event: Int, val id: String?) : SendFailureReason()
}

sealed class RequestResponseFailureReason {
    class SocketNotConnected(val event: Int, val id: String?) : RequestResponseFailureReason()
    /**
     * Carries the timeout that ran out; cause stays null unless one is given.
     */
    class ResponseTimeout(val event: Int, val id: String?, val timeout: Duration, val cause: Exception? = null) :
        RequestResponseFailureReason()
    class Other(val event: Int, val id: String?, val exception: Exception) : RequestResponseFailureReason()
}
