/*
 * Tracks the realtime socket's connection state and drives recovery when the socket or the device
 * network drops. init registers two listeners on the socket service for the same events. One maps
 * them onto a SocketConnectionState, read through socketConnectionState and pushed to
 * onSocketConnectionStateChanged. The other turns them into internal media events. A failed
 * service reconnect or a platform network change both lead to reconnectSocketsWithNewPeerId, which
 * tears everything down, switches to a fresh peer id and retries connect with backoff. Every
 * handler runs as a coroutine in the given scope, so prevConnected and reconnectingToMeetingRoom
 * are shared across those coroutines.
 */
package com.mireto.realtimekit.socket

import com.mireto.realtimekit.RtkConnectionEventListener
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.internal.sockrates.backoff.Backoff
import com.mireto.realtimekit.internal.sockrates.backoff.ExponentialBackoff
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.meta.SocketConnectionStateProvider
import com.mireto.realtimekit.meta.SocketState
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.RtkPlatformConnectionChangeListener
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceConnectionStateListener

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * The service, meta controller and API client are providers invoked on every use, so each call
 * works on whatever instance the provider returns at that moment. reconnectBackoff can be swapped
 * out and defaults to jittered exponential backoff.
 */
internal class SocketController(
    private val sockratesSocketService: () -> SocketService,
    private val internalEventEmitter: EventEmitter<InternalEvents>,
    private val isInitCompleted: StateFlow<Boolean>,
    private val metaController: () -> IMetaController,
    private val apiClient: () -> IApiClient,
    private val scope: CoroutineScope,
    private val reconnectBackoff: Backoff = ExponentialBackoff(jitter = true)
) : EventEmitter<RtkConnectionEventListener>(),
    SocketConnectionStateProvider {
    companion object {
        /**
         * Caps failed connect calls in one hard reconnect; reaching it ends the retry loop with
         * state FAILED.
         */
        internal const val MAX_RECONNECT_ATTEMPTS = 15
    }
    override var onSocketConnectionStateChanged: ((SocketConnectionState) -> Unit)? = null
    private var platformConnectionNotif: RtkPlatformConnectionChangeListener? = null
    /**
     * Becomes true after the first CONNECTED report. It decides whether a later CONNECTED is
     * flagged as reconnected, and whether a connect failure is still reported as FAILED.
     */
    private var prevConnected = false
    /**
     * Guards against overlapping hard reconnects. It is set before teardown and cleared on
     * success, on giving up, or on any connected event from the service.
     */
    private var reconnectingToMeetingRoom = false
    private var _socketConnectionState =
        SocketConnectionState(state = SocketState.DISCONNECTED, reconnected = false, reconnectionCount = 0)
    override val socketConnectionState: SocketConnectionState
        get() = _socketConnectionState

    /**
     * Resets prevConnected, so after a call the next connection is reported as a first connection,
     * not a reconnection.
     */
    fun init() {
        prevConnected = false
        sockratesSocketService().addConnectionStateListener(object :
            SocketServiceConnectionStateListener {
            override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                scope.launch {
                    onNewSocketConnectionEvent(
                        newState
                    )
                }
            }
        })
        sockratesSocketService().addConnectionStateListener(object :
            SocketServiceConnectionStateListener {
            override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                scope.launch {
                    onNewSocketConnectionMediaEvent(
                        newState
                    )
                }
            }
        })
        sockratesSocketService().setOnReconnectFailed {
            scope.launch { reconnectSocketsWithNewPeerId() }
        }
        // A network change always starts a hard reconnect, which is dropped if one is already
        // running or init has not completed.
        platformConnectionNotif = RtkPlatformConnectionChangeListener {
            scope.launch { handleNetworkChange() }
        }
    }

    private fun onConnected() {
        // Clearing here also releases the hard-reconnect guard when the service reports a
        // connection on its own.
        reconnectingToMeetingRoom = false
        // Example: the first Connected gives reconnected=false and count 0. A later Reconnected,
        // with prevConnected now true, gives reconnected=true and count 0.
        updateSocketConnectionState(
            newState = SocketState.CONNECTED,
            reconnected = prevConnected,
            reconnectionAttempt = 0
        )
        prevConnected = true
    }

    private fun onConnectFailed() {
        // After at least one successful connection, a connect failure leaves the current state as
        // it is.
        if (!prevConnected)
            updateSocketConnectionState(
                newState = SocketState.FAILED,
                reconnected = false,
                reconnectionAttempt = 0
            )
    }

    private fun onDisconnected(code: Int) {
        // 1000 is the WebSocket normal-closure code. Any other code counts as an unexpected drop
        // and is reported as RECONNECTING, keeping the existing reconnected flag. A 1000 close
        // resets to DISCONNECTED.
        if (code != 1000) {
            updateSocketConnectionState(
                newState = SocketState.RECONNECTING,
                reconnected = socketConnectionState.reconnected,
                reconnectionAttempt = 0
            )
            return
        }
        updateSocketConnectionState(
            newState = SocketState.DISCONNECTED,
            reconnected = false,
            reconnectionAttempt = 0
        )
    }

    internal suspend fun handleNetworkChange() {
        RtkLogger.info("SocketController::handleNetworkChange::starting hard reconnect")
        reconnectSocketsWithNewPeerId()
    }

    private fun onNewSocketConnectionEvent(event: WebSocketConnectionState) {

        RtkLogger.debug("SocketController::${event::class.simpleName}")

        when (event) {
            is WebSocketConnectionState.Connected -> {
                RtkLogger.debug("SocketController Connection::SocketService Connected")
                onConnected()
            }

            is WebSocketConnectionState.Reconnected -> {
                RtkLogger.debug("SocketController Connection::SocketService Reconnected")
                onConnected()
            }

            is WebSocketConnectionState.Connecting -> {
                RtkLogger.debug("SocketController Connection::SocketService Connecting")
            }

            is WebSocketConnectionState.ConnectFailed -> {
                RtkLogger.warn("SocketController Connection::SocketService ConnectFailed")
                onConnectFailed()
            }

            is WebSocketConnectionState.Disconnected -> {
                RtkLogger.warn("SocketController Connection::SocketService Disconnected")
                onDisconnected(event.code)
            }

            else -> {}
        }
    }

    private suspend fun onNewSocketConnectionMediaEvent(event: WebSocketConnectionState) {
        RtkLogger.debug("SocketController::New::${event::class.simpleName}")


        // Connected asks media to connect, Reconnected asks it to rejoin the room, and
        // Disconnected cancels any media reconnect. Both listeners launch their own coroutine per
        // event, so this runs in no fixed order relative to the state update.
        when (event) {
            is WebSocketConnectionState.Connected -> {
                internalEventEmitter.emitEvent { it.connectMedia() }
            }

            is WebSocketConnectionState.Reconnected -> {
                internalEventEmitter.emitEvent { it.rejoinRoom() }
            }

            is WebSocketConnectionState.Disconnected -> {
                internalEventEmitter.emitEvent { it.cancelMediaReconnect() }
            }
            else -> {}
        }
    }

    private suspend fun reconnectSocketsWithNewPeerId() {
        RtkLogger.info("SocketController: reconnectSocketsWithNewPeerId $reconnectingToMeetingRoom")
        // Neither early return sets the guard, so a dropped call leaves no state behind.
        if (reconnectingToMeetingRoom) {
            RtkLogger.info("SocketController::reconnectSocketsWithNewPeerId::already in reconnection")
            return
        }
        if (!isInitCompleted.value) {
            RtkLogger.warn("SocketController: reconnect called before init completed, ignoring")
            return
        }

        // The steps run in this order: disconnect media, evict pooled HTTP connections, close the
        // socket, then change the peer id and URL. Only after that does connect run, so the new
        // connection uses the new id.
        reconnectingToMeetingRoom = true
        internalEventEmitter.emitEvent { it.disconnectMedia() }
        apiClient().evictConnectionPool()
        sockratesSocketService().disconnect()

        // The old id is read before refreshPeerId so both ids can be passed to refreshUrl and to
        // onSelfPeerIdChanged.
        val oldPeerId = metaController().peerId
        val newPeerId = metaController().refreshPeerId()
        RtkLogger.info("SocketController::reconnectSocketsWithNewPeerId::rejoining with new peerId $newPeerId")
        sockratesSocketService().refreshUrl(newPeerId, oldPeerId)
        internalEventEmitter.emitEvent { it.onSelfPeerIdChanged(oldPeerId, newPeerId) }

        var currentAttempts = 0
        reconnectBackoff.reset()

        // The loop exits on the first successful connect. Cancellation is rethrown rather than
        // counted as a failed attempt.
        while (true) {
            try {
                sockratesSocketService().connect()
                reconnectBackoff.reset()
                break
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                currentAttempts++
                RtkLogger.error(
                    "SocketController::reconnectSocketsWithNewPeerId::could not " +
                        "reconnect with SocketService (attempt $currentAttempts/$MAX_RECONNECT_ATTEMPTS)",
                    e
                )
                // Example with the cap of 15: failures 1 to 14 each report RECONNECTING with
                // reconnectionCount equal to the attempt, then wait for the next backoff. The 15th
                // failure reports FAILED with count 15 and returns without waiting.
                if (currentAttempts >= MAX_RECONNECT_ATTEMPTS) {
                    RtkLogger.error(
                        "SocketController::reconnectSocketsWithNewPeerId::giving up after " +
                            "$MAX_RECONNECT_ATTEMPTS attempts"
                    )
                    updateSocketConnectionState(
                        newState = SocketState.FAILED,
                        reconnected = socketConnectionState.reconnected,
                        reconnectionAttempt = currentAttempts
                    )
                    reconnectingToMeetingRoom = false
                    return
                }
                updateSocketConnectionState(
                    newState = SocketState.RECONNECTING,
                    reconnected = socketConnectionState.reconnected,
                    reconnectionAttempt = currentAttempts
                )
                delay(reconnectBackoff.nextBackoffDuration())
            }
        }
        reconnectingToMeetingRoom = false
    }


    /**
     * Replaces the whole snapshot and calls the callback synchronously on the calling coroutine.
     * There is no check for an unchanged value, so identical states are delivered again.
     */
    private fun updateSocketConnectionState(
        newState: SocketState,
        reconnected: Boolean,
        reconnectionAttempt: Int
    ) {
        val newSocketState = SocketConnectionState(
            state = newState,
            reconnected = reconnected,
            reconnectionCount = reconnectionAttempt
        )
        _socketConnectionState = newSocketState
        onSocketConnectionStateChanged?.invoke(newSocketState)
    }
}
