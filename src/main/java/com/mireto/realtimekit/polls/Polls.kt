/*
 * Polls: the controller that follows poll updates on the meeting socket, and its public wrapper.
 */
package com.mireto.realtimekit.polls

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.network.info.PollsPermissions
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener

interface RtkPollsEventListener {
    fun onPollUpdate(payload: String) {}
}

/**
 * Poll controllers deliver updates to listeners through EventEmitter; init starts listening.
 */
abstract class BasePollsController : EventEmitter<RtkPollsEventListener>() {
    abstract fun init()
}

class PollsSocketServiceController(
    private val permissions: PollsPermissions,
    private val socketService: SocketService,
) : BasePollsController() {
    /**
     * Forwards each payload as raw text without parsing it, so listeners receive the server's
     * message as it arrived.
     */
    private val listener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // Poll events with no payload are dropped.
            val text = payload?.decodeToString() ?: return
            emitEvent { it.onPollUpdate(text) }
        }
    }

    /**
     * Without permission to view results it never subscribes, so listeners get no poll updates at
     * all.
     */
    override fun init() {
        if (permissions.canViewResults) socketService.subscribe(RoomSocketEvent.POLL_UPDATE.id, listener)
    }
}

/**
 * Public handle that only registers and removes listeners on the controller.
 */
class RtkPolls(private val controller: BasePollsController) {
    fun addListener(listener: RtkPollsEventListener) = controller.addListener(listener)
    fun removeListener(listener: RtkPollsEventListener) = controller.removeListener(listener)
}
