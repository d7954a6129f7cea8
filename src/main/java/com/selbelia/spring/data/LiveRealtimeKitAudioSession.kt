/*
 * Runs one RealtimeKit meeting as an audio-only session that either publishes the microphone or
 * only listens, and reduces SDK events to a simple connection state passed to a callback. The
 * client is built and its room listener attached on construction. start then initializes and joins
 * the room, setMicrophoneMuted toggles the local microphone, and stop leaves the room and releases
 * the client. Two private helpers turn the SDK's callback-style calls into suspend functions that
 * resume on the first result. The listener and these calls share the isStopped, hasJoined and
 * hasConnected flags, and stop clears the client, so a session can be started only once.
 */
package com.selbelia.spring.data

import android.app.Activity

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.RealtimeKitMeetingBuilder
import com.mireto.realtimekit.RtkMeetingRoomEventListener
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.meta.SocketState
import com.mireto.realtimekit.meta.TransportState
import com.mireto.realtimekit.meta.TransportType
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.self.errors.AudioError

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * onConnectionState is called both from start and from the SDK listener callbacks. publishesAudio
 * picks which media transport is watched and whether the microphone may be changed.
 */
class LiveRealtimeKitAudioSession(
    activity: Activity,
    private val credentials: LiveRealtimeKitCredentials,
    private val publishesAudio: Boolean,
    private val initiallyMuted: Boolean = false,
    private val onConnectionState: (LiveRealtimeKitConnectionState) -> Unit = {},
) {
    // A publisher follows its sending transport and a listener its receiving one. Updates for the
    // other transport are ignored.
    private val expectedTransport =
        if (publishesAudio) TransportType.PRODUCING else TransportType.CONSUMING
    // Set to null by stop. After that, start and setMicrophoneMuted treat the session as closed.
    private var meeting: RealtimeKitClient? = RealtimeKitMeetingBuilder.build(activity)
    private var isStopped = false
    private var hasJoined = false
    // Set on the first CONNECTED transport update and never cleared, so later drops are reported
    // as RECONNECTING instead of CONNECTING.
    private var hasConnected = false

    private val roomEvents =
        object : RtkMeetingRoomEventListener {
            override fun onMediaConnectionUpdate(update: MediaConnectionUpdate) {
                // Once stop has begun, no state is reported, even if the SDK still delivers
                // updates during teardown.
                if (update.transport == expectedTransport && !isStopped) {
                    when (update.state) {
                        TransportState.CONNECTED -> {
                            hasConnected = true
                            onConnectionState(LiveRealtimeKitConnectionState.CONNECTED)
                        }
                        TransportState.CONNECTING, TransportState.NEW ->
                            onConnectionState(LiveRealtimeKitConnectionState.CONNECTING)
                        // For example, DISCONNECTED before any CONNECTED reports CONNECTING, and
                        // the same update after a CONNECTED reports RECONNECTING.
                        TransportState.RECONNECTING, TransportState.DISCONNECTED ->
                            onConnectionState(
                                if (hasConnected) {
                                    LiveRealtimeKitConnectionState.RECONNECTING
                                } else {
                                    LiveRealtimeKitConnectionState.CONNECTING
                                },
                            )
                        TransportState.FAILED ->
                            onConnectionState(LiveRealtimeKitConnectionState.FAILED)
                    }
                }
            }

            override fun onSocketConnectionUpdate(newState: SocketConnectionState) {
                if (!isStopped) {
                    when (newState.socketState) {
                        // A connected socket alone reports nothing. Only the media transport
                        // reaching CONNECTED produces CONNECTED.
                        SocketState.CONNECTED -> Unit
                        SocketState.RECONNECTING, SocketState.DISCONNECTED ->
                            onConnectionState(
                                if (hasConnected) {
                                    LiveRealtimeKitConnectionState.RECONNECTING
                                } else {
                                    LiveRealtimeKitConnectionState.CONNECTING
                                },
                            )
                        SocketState.FAILED ->
                            onConnectionState(LiveRealtimeKitConnectionState.FAILED)
                    }
                }
            }

            override fun onMeetingEnded() {
                if (!isStopped) {
                    onConnectionState(LiveRealtimeKitConnectionState.ENDED)
                }
            }
        }

    init {
        // The listener is attached before init, so transport updates that arrive while start is
        // running are already seen.
        meeting!!.addMeetingRoomEventListener(roomEvents)
    }

    suspend fun start() {
        val meeting = checkNotNull(meeting) { "RealtimeKit audio session is already closed" }
        isStopped = false
        // CONNECTING is reported before any SDK call, so the callback shows progress even if init
        // takes a while.
        onConnectionState(LiveRealtimeKitConnectionState.CONNECTING)
        try {
            awaitMeetingOperation("initialize") { onSuccess, onFailure ->
                meeting.init(
                    RtkMeetingInfo(
                        authToken = credentials.authToken,
                        enableAudio = publishesAudio && !initiallyMuted,
                        enableVideo = false,
                    ),
                    onInitSuccess = onSuccess,
                    onFailure = onFailure,
                )
            }
            awaitMeetingOperation("join") { onSuccess, onFailure ->
                meeting.joinRoom(onSuccess, onFailure)
            }
            // Set only after join succeeds, so stop calls leaveRoom only for a room that was
            // actually joined.
            hasJoined = true
            if (publishesAudio) {
                // setMicrophoneMuted returns early when the SDK state already matches, so this
                // call changes the microphone only if init left it in a different state.
                setMicrophoneMuted(initiallyMuted)
            }
        } catch (exception: CancellationException) {
            // Tear down the partially started session before rethrowing; a failed stop is attached.
            withContext(NonCancellable) { runCatching { stop() }.exceptionOrNull()?.let(exception::addSuppressed) }
            throw exception
        } catch (exception: Exception) {
            // Any failure in init, join or the mute step runs stop before the original exception
            // is rethrown, with a failed stop attached. stop clears the client, so this instance
            // cannot be started again.
            withContext(NonCancellable) { runCatching { stop() }.exceptionOrNull()?.let(exception::addSuppressed) }
            throw exception
        }
    }

    suspend fun setMicrophoneMuted(muted: Boolean) {
        check(publishesAudio) { "Listener RealtimeKit sessions cannot publish microphone audio" }
        val activeMeeting =
            meeting
                ?: throw IllegalStateException("RealtimeKit audio session is closed")
        val shouldEnable = !muted
        // An unchanged request makes no SDK call.
        if (activeMeeting.localUser.audioEnabled == shouldEnable) return
        val operation = if (muted) "mute" else "unmute"
        awaitAudioOperation(operation) { onResult ->
            if (muted) {
                activeMeeting.localUser.disableAudio(onResult)
            } else {
                activeMeeting.localUser.enableAudio(onResult)
            }
        }
        // The callback reporting no error is not enough: the SDK's own audioEnabled flag must also
        // match the request.
        check(activeMeeting.localUser.audioEnabled == shouldEnable) {
            "RealtimeKit did not apply the requested microphone mute state"
        }
    }

    // NonCancellable lets the leave and release calls finish even when the caller's coroutine is
    // already cancelled.
    suspend fun stop(): Unit = withContext(NonCancellable) {
        if (isStopped) return@withContext
        // Set first, so a second stop returns at once and the listener stops reporting during
        // teardown.
        isStopped = true
        val activeMeeting = meeting ?: return@withContext
        meeting = null
        // The listener is removed before leaving, so leaving the room reports no ENDED or
        // disconnect state.
        activeMeeting.removeMeetingRoomEventListener(roomEvents)
        var pendingFailure: Exception? = null
        if (hasJoined) {
            try {
                awaitMeetingOperation("leave") { onSuccess, onFailure ->
                    activeMeeting.leaveRoom(onSuccess, onFailure)
                }
            } catch (exception: Exception) {
                pendingFailure = exception
            }
        }
        try {
            // release runs whether or not leave succeeded.
            awaitMeetingOperation("release") { onSuccess, onFailure ->
                activeMeeting.release(onSuccess, onFailure)
            }
        } catch (exception: Exception) {
            // Keep the first failure and attach later ones to it.
            pendingFailure?.addSuppressed(exception)
                ?: run { pendingFailure = exception }
        } finally {
            hasJoined = false
        }
        // For example, if leave fails with A and release fails with B, A is thrown with B attached
        // as suppressed.
        pendingFailure?.let { throw it }
    }

    private suspend fun awaitMeetingOperation(
        operationName: String,
        operation: (() -> Unit, (MeetingError) -> Unit) -> Unit,
    ) {
        // The isActive checks make only the first success or failure resume the coroutine and drop
        // any later callbacks. No cancellation handler is registered here, so cancelling only ends
        // the wait.
        suspendCancellableCoroutine<Unit> { continuation ->
            try {
                operation(
                    {
                        if (continuation.isActive) {
                            continuation.resume(Unit)
                        }
                    },
                    { error ->
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                IllegalStateException(
                                    "RealtimeKit could not $operationName: $error",
                                ),
                            )
                        }
                    },
                )
            } catch (exception: Exception) {
                // A synchronous throw from the SDK call is delivered like a failure callback,
                // unless the coroutine was already resumed.
                if (continuation.isActive) {
                    continuation.resumeWithException(exception)
                }
            }
        }
    }

    private suspend fun awaitAudioOperation(
        operationName: String,
        operation: ((AudioError?) -> Unit) -> Unit,
    ) {
        suspendCancellableCoroutine<Unit> { continuation ->
            try {
                operation { error ->
                    if (continuation.isActive) {
                        // In the audio callbacks, a null error means success.
                        if (error == null) {
                            continuation.resume(Unit)
                        } else {
                            continuation.resumeWithException(
                                IllegalStateException(
                                    "RealtimeKit could not $operationName the microphone: $error",
                                ),
                            )
                        }
                    }
                }
            } catch (exception: Exception) {
                if (continuation.isActive) {
                    continuation.resumeWithException(exception)
                }
            }
        }
    }
}
