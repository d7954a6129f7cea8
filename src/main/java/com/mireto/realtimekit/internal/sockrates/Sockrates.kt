/*
 * Wraps a Ktor WebSocket client in a connection manager that connects, reads frames, sends
 * protobuf-encoded SocketMessage values, and keeps the link alive with text ping/pong frames, a
 * ping timeout and backoff-driven reconnection. Both connect and tryReconnection open a session
 * through connectInternal. Each then arms the ping timeout, starts client pings and launches the
 * frame-reading job on one shared supervisor scope. Shutdown goes through disconnect,
 * disconnectOnPingTimeout, handleCloseFrame or onExceptionWhileReadingSocket, and each of these
 * tears down the session and reports the close. Listener callbacks and state changes all run on
 * Dispatchers.Main, and decoded binary messages are also fanned out by event number to
 * subscribers, which requestResponse uses to match replies by id.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.events.EventMulticaster
import com.mireto.realtimekit.internal.sockrates.backoff.Backoff
import com.mireto.realtimekit.internal.sockrates.backoff.ExponentialBackoff
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.utils.Result
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.URLParserException
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okio.ByteString.Companion.toByteString
import java.util.UUID

/**
 * Every connect and reconnect opens a new session to the same url, and one backoff instance spaces
 * both initial-connect retries and reconnection attempts.
 */
@Suppress("TooManyFunctions")
internal class Sockrates(
    private val url: String,
    private val config: SockratesConfiguration = SockratesConfiguration(),
    val backoff: Backoff = ExponentialBackoff(jitter = true),
) {

    /**
     * One client with the WebSockets plugin is created per instance and reused by every
     * connectInternal call.
     */
    private val wsClient = HttpClient {
        install(WebSockets)
    }

    /**
     * readyState becomes OPEN only after webSocketSession returns, so connected and the send
     * methods treat a handshake in progress as not connected.
     */
    private var readyState: WebSocketReadyState = WebSocketReadyState.CLOSED

    /**
     * Written only through setAndEmitConnectionState, which reports it to the listener.
     */
    private var connectionState: WebSocketConnectionState = WebSocketConnectionState.Disconnected(
        CloseReason.Codes.NORMAL.code,
        "Client has not started connection yet",
    )

    val connected: Boolean
        get() = readyState == WebSocketReadyState.OPEN

    /**
     * True only while a tryReconnection loop runs; connect refuses to start and
     * shouldRetryConnection refuses retries while it is set, so connect does not compete with that
     * loop.
     */
    private var reconnecting = false
    private var wsSession: DefaultClientWebSocketSession? = null

    private val eventMulticaster = EventMulticaster<Int, SockratesEventListener>()

    /**
     * The SupervisorJob keeps one failing child (reader, timer, reconnection, ping loop) from
     * cancelling its siblings; disconnect cancels all children at once.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var reconnectionJob: Job? = null
    private var pingTimeoutJob: Job? = null
    private var readMessagesJob: Job? = null

    /**
     * Written from coroutines on Dispatchers.Default and read by logDisconnect from whichever
     * coroutine reports the close, hence Volatile.
     */
    @Volatile
    private var connectionOpenedAt: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Loops so a failed handshake can be retried in place: each failure either returns a Failure
     * or, when shouldRetryConnection holds, starts the next iteration after the backoff delay. An
     * open, connecting, reconnecting or closing socket gets a typed failure at once.
     */
    suspend fun connect(wsListener: SockratesWSListener?):
        Result<Unit, ConnectFailureReason> {
        while (true) {
            when {
                // Already connected
                readyState == WebSocketReadyState.OPEN -> {
                    return Result.Failure(
                        ConnectFailureReason.SocketAlreadyConnected(url),
                    )
                }
                // Already Connecting
                readyState == WebSocketReadyState.CONNECTING ||
                    reconnecting
                -> {
                    return Result.Failure(
                        ConnectFailureReason.SocketAlreadyConnecting(url),
                    )
                }
                // Can't connect: Disconnecting
                readyState == WebSocketReadyState.CLOSING -> {
                    return Result.Failure(
                        ConnectFailureReason.SocketClosing(url),
                    )
                }
            }
            // Stored before the handshake so the Connecting state emitted by connectInternal
            // reaches this listener.
            this@Sockrates.wsListener = wsListener

            try {
                RtkLogger.debug("Sockrates: connecting..")
                this@Sockrates.wsSession = connectInternal()

                // Clear previous ping timeout
                clearPingTimeout()

                // Set the next timeout to check if server is still alive or not
                if (shouldSetPingTimeout(config)) {
                    setPingTimeout(duration = config.pingTimeout)
                }

                // Start client-initiated ping interval if enabled
                startClientInitiatedPingInterval()

                // The reader keeps the listener passed here, not the field, for the whole life of
                // this session.
                this@Sockrates.wsSession?.let {
                    this@Sockrates.readMessagesJob = readIncomingMessages(
                        it,
                        wsListener,
                    )
                }

                RtkLogger.debug("Sockrates: connected")

                // Metrics: record connection start time
                connectionOpenedAt = TimeSource.Monotonic.markNow()
                // Retries spent on this connect must not shorten a later reconnection.
                backoff.reset()

                // onOpen is delivered before the Connected state change.
                runOnMain { this@Sockrates.wsListener?.onOpen(this@Sockrates) }
                setAndEmitConnectionState(
                    connectionState = WebSocketConnectionState.Connected,
                )
                return Result.Success(Unit)
            } catch (e: CancellationException) {
                RtkLogger.error("Sockrates: error while connecting", e)
                setAndEmitConnectionState(
                    connectionState = WebSocketConnectionState.ConnectFailed,
                )
                throw e
            } catch (e: URLParserException) {
                RtkLogger.error("Sockrates: error while connecting: Invalid WS URL", e)
                setAndEmitConnectionState(
                    connectionState = WebSocketConnectionState.ConnectFailed,
                )
                return Result.Failure(
                    ConnectFailureReason.InvalidWebSocketUrl(url),
                )
            } catch (e: ResponseException) {
                RtkLogger.error("Sockrates: error while connecting: ${e.response.status.value}", e)
                val failure: Result<Unit, ConnectFailureReason> = Result.Failure(
                    ConnectFailureReason.ConnectionError(url, e),
                )
                setAndEmitConnectionState(
                    connectionState = WebSocketConnectionState.ConnectFailed,
                )
                // Example: autoReconnect and retryConnectionOnFailure true, attemptsTillNow below
                // maxReconnectionAttempts and no reconnection running: the loop waits one backoff
                // duration and tries again; if any of these is false, the failure is returned
                // after the wait.
                if (config.retryConnectionOnFailure) {
                    delay(backoff.nextBackoffDuration())
                }
                if (!shouldRetryConnection) return failure
            } catch (e: Exception) {
                RtkLogger.error("Sockrates: error while connecting", e)
                val failure: Result<Unit, ConnectFailureReason> = Result.Failure(
                    ConnectFailureReason.ConnectionError(url, e),
                )
                setAndEmitConnectionState(
                    connectionState = WebSocketConnectionState.ConnectFailed,
                )
                if (config.retryConnectionOnFailure) {
                    delay(backoff.nextBackoffDuration())
                }
                if (!shouldRetryConnection) return failure
            }
        }
    }

    /**
     * Includes !reconnecting so that a reconnection loop, once started, owns all further attempts.
     */
    private val shouldRetryConnection: Boolean
        get() = config.autoReconnect && config.retryConnectionOnFailure && shouldTryReconnection() && !reconnecting

    private suspend fun connectInternal(): DefaultClientWebSocketSession {
        // CONNECTING is set before suspending so a second connect call sees it and returns
        // SocketAlreadyConnecting.
        readyState = WebSocketReadyState.CONNECTING
        setAndEmitConnectionState(
            connectionState = WebSocketConnectionState.Connecting,
        )
        try {
            val wsSession = wsClient.webSocketSession(urlString = url)
            readyState = WebSocketReadyState.OPEN
            return wsSession
        } catch (e: Exception) {
            // Resets to CLOSED so a later connect is not blocked by a stale CONNECTING.
            this.readyState = WebSocketReadyState.CLOSED
            throw e
        }
    }

    /**
     * Launched in the scope so disconnect's cancelChildren stops it; the loop ends normally when
     * the incoming channel closes. Any non-cancellation exception, including a decode failure,
     * goes to onExceptionWhileReadingSocket, which may start reconnection.
     */
    private suspend fun readIncomingMessages(
        wsSession: DefaultClientWebSocketSession,
        wsListener: SockratesWSListener?,
    ): Job = scope.launch {
        try {
            for (frame in wsSession.incoming) {
                // Frames other than binary, text and close are skipped.
                when (frame) {
                    is Frame.Binary -> handleBinaryFrame(frame, wsListener)
                    is Frame.Text -> handleTextFrame(frame, wsListener)
                    is Frame.Close -> handleCloseFrame(frame, wsListener)
                    else -> {}
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onExceptionWhileReadingSocket(e, wsListener)
        }
    }

    /**
     * Does nothing when no session exists, and does not check readyState, unlike the event
     * overload.
     */
    suspend fun send(message: String) {
        this.wsSession?.send(Frame.Text(message))
    }

    suspend fun send(message: ByteArray) {
        // fin = true, so each call sends one complete frame.
        this.wsSession?.send(Frame.Binary(true, message))
    }

    /**
     * Refuses to send unless connected. The encoding runs in a context with the scope's job as
     * parent, so disconnect's cancelChildren also cancels a send in flight.
     */
    suspend fun send(
        event: Int,
        messageId: String? = null,
        payload: ByteArray? = null,
    ): Result<Unit, SendFailureReason> {
        if (!connected) {
            return Result.Failure(
                SendFailureReason.SocketNotConnected(
                    event,
                    messageId,
                ),
            )
        }
        return withContext(scope.coroutineContext) {
            val socketMessage = SocketMessage(
                event = event,
                id = messageId,
                payload = payload?.toByteString(),
            )
            send(encode(socketMessage))
            Result.Success(Unit)
        }
    }

    /**
     * Matches a reply by message id among messages of the same event number. The deferred is
     * parented to the scope's job, so cancelling the scope's children also reaches a pending wait.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun requestResponse(
        event: Int,
        messageId: String? = null,
        payload: ByteArray? = null,
    ): Result<SocketMessage, RequestResponseFailureReason> {
        if (!connected) {
            return Result.Failure(
                RequestResponseFailureReason.SocketNotConnected(
                    event,
                    messageId,
                ),
            )
        }
        val deferredResponse = CompletableDeferred<SocketMessage>(parent = scope.coroutineContext.job)
        // Without a messageId, a fresh id is both sent and matched, so concurrent requests for the
        // same event cannot take each other's reply.
        val requestId = messageId ?: UUID.randomUUID().toString()
        // Completes the pending request once the matching response arrives
        val responseListener = object : SockratesEventListener {
            // Runs on Main through notifyEventSubscribers, so completion happens there while the
            // waiter resumes in its own context.
            override fun onEvent(socketSource: Sockrates, event: Int, socketMessage: SocketMessage) {
                if (socketMessage.id == requestId) {
                    deferredResponse.complete(socketMessage)
                }
            }
        }
        // Subscribing before sending means a reply arriving right after the send cannot be missed.
        subscribe(event, responseListener)
        try {
            // Sent inside the try, so the finally unsubscribes even when the send fails or throws.
            if (send(event, requestId, payload) is Result.Failure) {
                return Result.Failure(RequestResponseFailureReason.SocketNotConnected(event, messageId))
            }
            val timeout = config.responseTimeout
            // The timeout covers only the wait for the reply, not the send.
            return withTimeout(timeout) { Result.Success(deferredResponse.await()) }
        } catch (e: TimeoutCancellationException) {
            RtkLogger.error("Sockrates: requestResponse timeout after ${config.responseTimeout}!!")
            return Result.Failure(
                RequestResponseFailureReason.ResponseTimeout(
                    event,
                    messageId,
                    config.responseTimeout,
                    cause = null,
                ),
            )
        } catch (e: Exception) {
            RtkLogger.error("Sockrates: exception in requestResponse", e)
            return Result.Failure(
                RequestResponseFailureReason.Other(
                    event,
                    messageId,
                    e,
                ),
            )
        } finally {
            // Runs on success, timeout and failure alike, so each call leaves no listener behind.
            unsubscribe(event, responseListener)
        }
    }

    /**
     * Listeners are keyed by event number and receive decoded binary messages of that event.
     */
    fun subscribe(event: Int, eventListener: SockratesEventListener) {
        eventMulticaster.addListener(event, eventListener)
    }

    fun unsubscribe(event: Int, eventListener: SockratesEventListener) {
        eventMulticaster.removeListener(event, eventListener)
    }

    suspend fun disconnect() {
        // A CLOSED socket with a reconnection loop running still proceeds, so disconnect can stop
        // reconnection.
        if (readyState == WebSocketReadyState.CLOSED && !reconnecting) return
        if (readyState == WebSocketReadyState.CLOSING) return

        reconnecting = false
        clearClientInitiatedPingInterval()
        readyState = WebSocketReadyState.CLOSING

        RtkLogger.debug("Sockrates: Closing websocket session...")

        // Cancels the reader, timers, reconnection and ping loop before closing, so none of them
        // reacts to this close by reconnecting or reporting an error.
        scope.coroutineContext.cancelChildren()
        val closeReason = CloseReason(
            CloseReason.Codes.NORMAL,
            message = "Connection closed by client",
        )
        wsSession?.close(closeReason)
        readyState = WebSocketReadyState.CLOSED
        logDisconnect("client_close", closeReason.code.toInt(), closeReason.message)
        runOnMain {
            wsListener?.onClose(
                this,
                closeReason.code.toInt(),
                closeReason.message,
            )
        }
        setAndEmitConnectionState(
            connectionState = WebSocketConnectionState.Disconnected(
                closeReason.code.toInt(),
                closeReason.message,
            ),
        )
    }

    /**
     * Removes every event subscriber, including those of pending requestResponse calls; connection
     * state is untouched.
     */
    fun clear() {
        eventMulticaster.clearAll()
    }

    /**
     * Example: a session opened 1500 ms before the close logs connection_duration_ms "1500".
     * connectionOpenedAt is then cleared, so a second report for the same connection omits the
     * duration.
     */
    private fun logDisconnect(
        trigger: String,
        closeCode: Int,
        closeReason: String?,
        exception: Exception? = null,
    ) {
        val durationMs = connectionOpenedAt?.elapsedNow()?.inWholeMilliseconds
        connectionOpenedAt = null

        val data = buildMap {
            put("metric", "sockrates.disconnect")
            put("trigger", trigger)
            put("close_code", closeCode.toString())
            put("close_reason", closeReason)
            if (durationMs != null) {
                put("connection_duration_ms", durationMs.toString())
            }
        }

        if (exception != null) {
            RtkLogger.error(
                "Sockrates: disconnected ($trigger, code=$closeCode)",
                data,
                exception,
            )
        } else {
            RtkLogger.error("Sockrates: disconnected ($trigger, code=$closeCode)", data)
        }
    }

    /**
     * Set by connect and read by disconnect, the ping-timeout and reconnection paths and every
     * state emission.
     */
    private var wsListener: SockratesWSListener? = null
    private var clientInitiatedPingJob: Job? = null

    internal suspend fun handleBinaryFrame(
        frame: Frame.Binary,
        wsListener: SockratesWSListener?,
    ) {
        // Decoding happens before switching to Main, so a malformed payload throws inside the
        // reader and is handled as a read exception.
        val socketMessage = decode(frame.readBytes())
        // Raw bytes, decoded message and subscriber notification are delivered in one Main block,
        // in that order.
        runOnMain {
            wsListener?.onMessage(this, WebSocketMessage.Binary(frame.readBytes()))
            wsListener?.onMessage(this, socketMessage)
            notifyEventSubscribers(socketMessage)
        }
    }

    internal suspend fun handleTextFrame(
        frame: Frame.Text,
        wsListener: SockratesWSListener?,
    ) {
        // Pong is checked first, then ping; any other text goes to the listener.
        when {
            isCustomPong(frame) -> {
                RtkLogger.debug("Sockrates: Received pong from server")
            }

            isCustomPing(frame) -> {
                // Server pings are answered and the timer restarted only when
                // disconnectOnPingTimeout is set; otherwise they get no reply.
                if (config.disconnectOnPingTimeout) handleCustomPing()
            }

            else -> {
                runOnMain {
                    wsListener?.onMessage(this, WebSocketMessage.Text(frame.readText()))
                }
            }
        }
    }

    internal suspend fun handleCloseFrame(
        frame: Frame.Close,
        wsListener: SockratesWSListener?,
    ) {
        readyState = WebSocketReadyState.CLOSED
        // When the close frame carries no reason, GOING_AWAY with a fixed message is reported
        // instead.
        val reason = frame.readReason()
            ?: CloseReason(
                CloseReason.Codes.GOING_AWAY,
                message = "Connection closed by server.",
            )
        // A server close only reports; it does not start reconnection.
        logDisconnect("server_close", reason.code.toInt(), reason.message)
        runOnMain {
            wsListener?.onClose(this, reason.code.toInt(), reason.message)
        }
        setAndEmitConnectionState(
            connectionState = WebSocketConnectionState.Disconnected(
                reason.code.toInt(),
                reason.message,
            ),
        )
    }

    /**
     * Each server ping pushes the deadline back. Example: pingTimeout 20 s, pings at 0 s and 15 s:
     * the timeout would fire at 35 s unless another ping arrives.
     */
    private suspend fun handleCustomPing() {
        clearPingTimeout()
        sendCustomPongMessage()
        if (shouldSetPingTimeout(config)) {
            setPingTimeout(duration = config.pingTimeout)
        }
    }

    private fun shouldSetPingTimeout(
        config: SockratesConfiguration,
    ): Boolean {
        return config.disconnectOnPingTimeout
    }

    /**
     * onTimeout is not suspending, so it launches the close; with autoReconnect the close and
     * reconnection run in one job kept in reconnectionJob so clearPingTimeout can cancel it.
     */
    private fun setPingTimeout(duration: Duration) {
        try {
            pingTimeoutJob = setTimeout(duration) {
                if (config.autoReconnect) {
                    reconnectionJob = scope.launch {
                        disconnectOnPingTimeout()
                        tryReconnection()
                    }
                } else {
                    scope.launch {
                        disconnectOnPingTimeout()
                    }
                }
            }
        } catch (e: Exception) {
            RtkLogger.error("Sockrates: Ping timeout exception", e)
        }
    }

    /**
     * Skipped when already closed or closing, so it cannot double-report a close from another
     * path.
     */
    internal suspend fun disconnectOnPingTimeout() {
        if (readyState == WebSocketReadyState.CLOSED ||
            readyState == WebSocketReadyState.CLOSING
        ) {
            return
        }
        clearClientInitiatedPingInterval()
        readyState = WebSocketReadyState.CLOSING
        RtkLogger.warn("Sockrates: Closing websocket session on Ping timeout...")
        // The reader is cancelled before closing so the local close is not surfaced as a read
        // exception.
        readMessagesJob?.cancel()
        wsSession?.close(
            CloseReason(
                CLOSE_CODE_PING_TIMEOUT,
                message = CLOSE_REASON_PING_TIMEOUT,
            ),
        )
        readyState = WebSocketReadyState.CLOSED
        logDisconnect("ping_timeout", CLOSE_CODE_PING_TIMEOUT.toInt(), CLOSE_REASON_PING_TIMEOUT)
        runOnMain {
            wsListener?.onClose(this, CLOSE_CODE_PING_TIMEOUT.toInt(), CLOSE_REASON_PING_TIMEOUT)
        }
        setAndEmitConnectionState(
            connectionState = WebSocketConnectionState.Disconnected(
                CLOSE_CODE_PING_TIMEOUT.toInt(),
                CLOSE_REASON_PING_TIMEOUT,
            ),
        )
    }

    /**
     * Emits Reconnecting once, then tries until connected or attempts are used up, waiting a
     * backoff duration after each failure. Backoff resets only on success.
     */
    internal suspend fun tryReconnection() {
        if (connected) return
        if (reconnecting) return
        reconnecting = true
        setAndEmitConnectionState(
            connectionState = WebSocketConnectionState.Reconnecting,
        )
        // Example: with maxReconnectionAttempts = 3, attempts continue while attemptsTillNow is 0,
        // 1 or 2 and the socket is not connected.
        while (shouldTryReconnection()) {
            try {
                this@Sockrates.wsSession = reconnectInternal()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                delay(backoff.nextBackoffDuration())
            }
        }
        reconnecting = false
        // On success the timer, ping loop and reader are re-armed as in connect, with the reader
        // using the stored listener.
        if (connected) {
            backoff.reset()
            // This reconnection is done: a ping on the new session must not cancel it before
            // Reconnected is emitted.
            reconnectionJob = null
            pingTimeoutJob?.cancel()
            if (shouldSetPingTimeout(config)) {
                setPingTimeout(config.pingTimeout)
            }
            startClientInitiatedPingInterval()
            this@Sockrates.wsSession?.let {
                readMessagesJob = readIncomingMessages(
                    it,
                    wsListener,
                )
            }
        } else {
            // Attempts exhausted: ReconnectFailed is emitted and the socket stays CLOSED.
            setAndEmitConnectionState(
                connectionState = WebSocketConnectionState.ReconnectFailed,
            )
            return
        }
        // Metrics: record reconnection start time
        connectionOpenedAt = TimeSource.Monotonic.markNow()
        setAndEmitConnectionState(
            connectionState = WebSocketConnectionState.Reconnected,
        )
    }

    /**
     * Requires both attempts left and no open socket.
     */
    private fun shouldTryReconnection() = backoff.attemptsTillNow < config.maxReconnectionAttempts && !connected

    @Suppress("TooGenericExceptionCaught", "ThrowingExceptionsWithoutMessageOrCause")
    private suspend fun reconnectInternal(): DefaultClientWebSocketSession {
        return try {
            setAndEmitConnectionState(
                connectionState = WebSocketConnectionState.AttemptingReconnect(
                    attempt = backoff.attemptsTillNow,
                ),
            )
            connectInternal()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            RtkLogger.warn("Sockrates: reconnection exception", e)
            setAndEmitConnectionState(
                connectionState = WebSocketConnectionState.ReconnectAttemptFailed(
                    attempt = backoff.attemptsTillNow,
                ),
            )
            throw e
        }
    }

    /**
     * Cancels both the timer and any reconnection it launched.
     */
    private fun clearPingTimeout() {
        pingTimeoutJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
        reconnectionJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
    }

    /**
     * Cancels any previous loop first, so restarts never stack loops. The first ping goes out one
     * interval after start, and only while connected.
     */
    private fun startClientInitiatedPingInterval() {
        clearClientInitiatedPingInterval()
        if (!config.clientInitiatedPings) return

        clientInitiatedPingJob = scope.launch {
            while (isActive) {
                delay(config.clientInitiatedPingInterval)
                if (connected) {
                    RtkLogger.debug("Sockrates: Sending client-initiated ping")
                    send(CUSTOM_PING_MESSAGE)
                }
            }
        }
    }

    private fun clearClientInitiatedPingInterval() {
        clientInitiatedPingJob?.let {
            if (it.isActive) it.cancel()
        }
        // Cleared to null so the next start sees no old job.
        clientInitiatedPingJob = null
    }

    private suspend fun sendCustomPongMessage() {
        send(CUSTOM_PONG_MESSAGE)
    }

    /**
     * Every listener registered for the message's event number gets the same decoded instance.
     */
    private fun notifyEventSubscribers(socketMessage: SocketMessage) {
        eventMulticaster.multicastEvent(socketMessage.event) { listener ->
            listener.onEvent(
                socketSource = this,
                event = socketMessage.event,
                socketMessage = socketMessage,
            )
        }
    }

    /**
     * Serialises with the message's ADAPTER; send(event, ...) sends the result as one binary
     * frame.
     */
    internal fun encode(socketMessage: SocketMessage): ByteArray {
        return SocketMessage.ADAPTER.encode(socketMessage)
    }

    private fun decode(message: ByteArray): SocketMessage {
        return SocketMessage.ADAPTER.decode(message)
    }

    @Suppress("SwallowedException")
    private suspend fun runOnMain(block: () -> Unit) {
        withContext(Dispatchers.Main) {
            block()
        }
    }

    @Suppress("SwallowedException")
    @Throws(CancellationException::class)
    private fun setTimeout(timeout: Duration, onTimeout: () -> Unit): Job {
        return scope.launch {
            delay(timeout)
            onTimeout()
        }
    }

    private suspend fun setAndEmitConnectionState(connectionState: WebSocketConnectionState) {
        // Assigned at once on the caller's thread; the Main block reads the field when it runs,
        // not the argument.
        this.connectionState = connectionState
        runOnMain {
            wsListener?.onConnectionStateChanged(this, this.connectionState)
        }
    }

    /**
     * Ping and pong are plain text frames with these bodies; a ping-timeout close uses this code
     * and reason.
     */
    companion object {
        private const val CUSTOM_PING_MESSAGE = "2"
        private const val CUSTOM_PONG_MESSAGE = "3"
        private const val CLOSE_CODE_PING_TIMEOUT: Short = 3002
        private const val CLOSE_REASON_PING_TIMEOUT = "Ping timeout"

        /**
         * readText decodes the payload on each call, so a plain text frame is decoded by both
         * checks and again when forwarded.
         */
        private fun isCustomPing(
            frame: Frame.Text,
        ) = frame.readText() == CUSTOM_PING_MESSAGE

        private fun isCustomPong(
            frame: Frame.Text,
        ) = frame.readText() == CUSTOM_PONG_MESSAGE
    }

    /**
     * Ignored when closing or closed, because those states come from a close this class began.
     * Otherwise it closes with GOING_AWAY, reports onError rather than onClose, emits Disconnected
     * and, with autoReconnect, reconnects.
     */
    internal suspend fun onExceptionWhileReadingSocket(
        exception: Exception,
        wsListener: SockratesWSListener?,
    ) {
        if (readyState == WebSocketReadyState.CLOSING ||
            readyState == WebSocketReadyState.CLOSED
        ) {
            return
        }

        val autoReconnect = config.autoReconnect

        // Stops the ping timer so it cannot launch a second, competing reconnection.
        clearPingTimeout()

        val disconnectReason = if (autoReconnect) {
            "Disconnected, attempting reconnection"
        } else {
            "Disconnected"
        }

        val disconnectCode = CloseReason(CloseReason.Codes.GOING_AWAY, disconnectReason)

        readyState = WebSocketReadyState.CLOSING
        wsSession?.close(disconnectCode)
        readyState = WebSocketReadyState.CLOSED

        logDisconnect(
            "read_exception",
            disconnectCode.code.toInt(),
            disconnectReason,
            exception,
        )

        runOnMain {
            wsListener?.onError(this, exception)
        }

        setAndEmitConnectionState(
            connectionState = WebSocketConnectionState.Disconnected(
                disconnectCode.code.toInt(),
                disconnectCode.message,
            ),
        )

        if (!autoReconnect) return

        // Runs inside the failed reader's job; on success tryReconnection launches a new reader
        // job.
        tryReconnection()
    }
}
