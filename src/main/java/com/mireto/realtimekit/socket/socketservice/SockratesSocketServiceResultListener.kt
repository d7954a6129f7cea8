/*
 * Adapts Sockrates websocket callbacks to a SockratesSocketService by forwarding connection-state
 * changes and decoded socket messages to it. The raw open, close, error and message callbacks only
 * run the listener interface's default behaviour. A ReconnectFailed state goes to the service's
 * onReconnectFailed callback. Every other state goes to the service's connection-state listeners.
 */
package com.mireto.realtimekit.socket.socketservice

import com.mireto.realtimekit.internal.sockrates.Sockrates
import com.mireto.realtimekit.internal.sockrates.SockratesWSListener
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.internal.sockrates.WebSocketMessage
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.proto.SocketMessage

internal class SockratesSocketServiceResultListener(
    private val socketService: SockratesSocketService
): SockratesWSListener {
    override fun onClose(
        sockrates: Sockrates,
        code: Int,
        reason: String
    ) {
        super.onClose(sockrates, code, reason)
    }

    override fun onError(
        sockrates: Sockrates,
        error: Exception
    ) {
        super.onError(sockrates, error)
    }

    override fun onMessage(
        sockrates: Sockrates,
        message: WebSocketMessage
    ) {
        super.onMessage(sockrates, message)
    }

    override fun onOpen(
        sockrates: Sockrates
    ) {
        super.onOpen(sockrates)
    }

    override fun onConnectionStateChanged(
        client: Sockrates,
        newState: WebSocketConnectionState
    ) {
        super.onConnectionStateChanged(client, newState)
        try {
            // A failed reconnect fires only onReconnectFailed, so state listeners never see
            // ReconnectFailed. If onReconnectFailed is null, nothing is notified for that state.
            val isReconnectFailed = newState is WebSocketConnectionState.ReconnectFailed
            socketService.apply {
                if(isReconnectFailed) {
                    onReconnectFailed?.invoke()
                } else {
                    notifyConnectionStateListeners(newState)
                }
            }
        } catch (exception: IllegalArgumentException) {
            RtkLogger.warn("SockratesSocketService::onConnectionStateChanged::swallowed exception", exception)
        }
    }

    /**
     * Unlike the raw WebSocketMessage overload, the parsed proto SocketMessage also goes to the
     * service's event subscribers after the default handling.
     */
    override fun onMessage(client: Sockrates, message: SocketMessage) {
        super.onMessage(client, message)
        socketService.notifyEventSubscribers(message)
    }
}
