/*
 * Recording state of the meeting, pushed over the socket, and the public wrapper.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope

/**
 * Every callback has an empty default body, so a listener overrides only the events it cares
 * about.
 */
interface RtkRecordingEventListener {
    fun onRecordingStateChanged(recording: Boolean) {}
}

/**
 * Listeners added through the inherited emitter hear each state change, but only after init has
 * subscribed the controller to the socket.
 */
abstract class RecordingController : EventEmitter<RtkRecordingEventListener>() {
    abstract val isRecording: Boolean
    abstract fun init()
}

class RecordingSocketServiceController(
    private val apiClient: IApiClient,
    private val canRecord: Boolean,
    private val socketService: SocketService,
    private val scope: CoroutineScope,
) : RecordingController() {
    /**
     * Starts as false and changes only inside the socket listener below, so it stays false until
     * the first recording-state event arrives.
     */
    override var isRecording: Boolean = false
        private set

    private val listener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // Only a payload whose decoded text is exactly "RECORDING" sets the flag: "RECORDING"
            // gives true, while any other text or a null payload gives false.
            isRecording = payload?.decodeToString() == "RECORDING"
            // Listeners are told on every event, even when the new value equals the old one, so
            // they may see repeated true or repeated false.
            emitEvent { it.onRecordingStateChanged(isRecording) }
        }
    }

    override fun init() {
        // SockratesSocketService adds a given listener only once per event, so calling init a
        // second time there adds no second delivery.
        socketService.subscribe(RoomSocketEvent.RECORDING_STATE.id, listener)
    }
}

/**
 * The flag is read from the controller on each access, so it always matches the latest socket
 * event.
 */
class RtkRecording(internal val recordingController: RecordingController, private val scope: CoroutineScope) {
    val isRecording: Boolean
        get() = recordingController.isRecording
}
