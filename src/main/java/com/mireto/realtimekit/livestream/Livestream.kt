/*
 * Livestream state of a LIVESTREAM meeting.
 */
package com.mireto.realtimekit.livestream

import com.mireto.realtimekit.events.EventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.network.ApiClient
import com.mireto.realtimekit.socket.socketservice.SocketService

internal interface ILivestreamController {
    val isLive: Boolean
}

internal class LivestreamController(
    private val metaController: MetaController,
    private val eventController: EventController,
    private val apiClient: ApiClient,
    private val socketService: SocketService,
) : ILivestreamController, InternalEvents {
    /**
     * Set true by init and false by onLeaveMediaRoom; the private setter keeps other classes from
     * writing it.
     */
    override var isLive: Boolean = false
        private set

    /**
     * Marks the stream live with no check of meeting type or server state.
     */
    fun init() {
        isLive = true
    }

    /**
     * Leaving the media room, signalled through the internal events, ends the live state.
     */
    override fun onLeaveMediaRoom() {
        isLive = false
    }
}

class RtkLivestream internal constructor(private val controller: LivestreamController) {
    /**
     * Read from the controller on every access, so it always shows the current value.
     */
    val isLive: Boolean
        get() = controller.isLive
}
