/*
 * Connected (breakout and parent) meetings: switching into another meeting when the server says so.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

interface RtkConnectedMeetingsEventListener {
    fun onMeetingSwitched(meetingId: String, error: MeetingError?) {}
}

/**
 * Subclasses deliver switch results to listeners through the inherited emitter. init wires up
 * inbound events, and onJoin marks the session as joined.
 */
abstract class ConnectedMeetingsController : EventEmitter<RtkConnectedMeetingsEventListener>() {
    abstract fun init()
    abstract fun onJoin()
}

class ConnectedMeetingsSocketServiceController(
    private val socketService: SocketService,
    private val scope: CoroutineScope,
    private val canAlterConnectedMeetings: Boolean,
    private val canSwitchConnectedMeetings: Boolean,
    private val canSwitchToParentMeeting: Boolean,
    private val selfUserId: String,
    private val switchMeeting: suspend (String, String) -> MeetingError?,
) : ConnectedMeetingsController() {
    /**
     * Stays false until onJoin. Switch events that arrive earlier are dropped, not queued.
     */
    private var joined = false

    /** The payload is "meetingId authToken" for a switch of this user. */
    private val listener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // Example: the payload "m1 t1" splits into m1 and t1. A payload with no space has one
            // part and is ignored, and any parts after the second are ignored.
            val parts = payload?.decodeToString()?.split(" ") ?: return
            if (!joined || !canSwitchConnectedMeetings || parts.size < 2) return
            // The switch runs on the given scope, so the socket callback returns at once.
            // Listeners receive the target meeting id and whatever error value switchMeeting
            // returned.
            scope.launch {
                val error = switchMeeting(parts[0], parts[1])
                emitEvent { it.onMeetingSwitched(parts[0], error) }
            }
        }
    }

    /**
     * Must be called before any switch event can arrive, because onJoin alone does not subscribe.
     */
    override fun init() {
        socketService.subscribe(RoomSocketEvent.SWITCH_MEETING.id, listener)
    }

    override fun onJoin() {
        joined = true
    }
}

class RtkConnectedMeetings(private val controller: ConnectedMeetingsController, private val scope: CoroutineScope)
