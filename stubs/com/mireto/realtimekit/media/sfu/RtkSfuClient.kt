// Stands in for the SDK's SFU media client: transports "connect" at once on loopback, mute and unmute apply to self and are told to the room.
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.media.PermissionController
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.meta.TransportState
import com.mireto.realtimekit.meta.TransportType
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.models.IceServerData
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler

/**
 * A flag makes connectTransports and destroyTransports run once each in turn: connecting fires
 * CONNECTING and then CONNECTED for every transport type, and tearing down fires DISCONNECTED and
 * empties consumedPeers. Audio changes update self and participants whether or not the transports
 * are connected, and the state goes over the socket only while connected, where a failed send is
 * just logged. Video mutes return true without changing anything.
 */
internal class RtkSfuClient(
    private val participants: RtkParticipants,
    private val sfuSocketHandler: SFUSocketHandler,
    private val callStats: CallStats,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val metaController: MetaController,
    private val permissionController: PermissionController,
    private val selfController: SelfController,
    private val apiClient: IApiClient,
    private val participantController: ParticipantController,
    private val iceServers: List<IceServerData>,
) : IRtkSfuUtils, IRtkSfu {
    private var transportsConnected = false
    val consumedPeers = mutableSetOf<String>()

    override suspend fun init() {}

    private fun update(transport: TransportType, state: TransportState) {
        metaController.eventController.triggerEvent(RtkEventType.OnMediaConnectionUpdate(MediaConnectionUpdate(transport, state)))
    }

    override suspend fun connectTransports() {
        if (transportsConnected) return
        for (transport in TransportType.entries) update(transport, TransportState.CONNECTING)
        transportsConnected = true
        for (transport in TransportType.entries) update(transport, TransportState.CONNECTED)
    }

    override suspend fun destroyTransports() {
        if (!transportsConnected) return
        transportsConnected = false
        consumedPeers.clear()
        for (transport in TransportType.entries) update(transport, TransportState.DISCONNECTED)
    }

    private suspend fun setSelfAudio(enabled: Boolean): Boolean {
        val self = selfController.self
        self._audioEnabled = enabled
        selfController.emitEvent { it.onAudioUpdate(enabled) }
        participantController.onAudioUpdate(self)
        if (transportsConnected) {
            try {
                sfuSocketHandler.sendAudioState(self.id, enabled)
            } catch (e: Exception) {
                RtkLogger.warn("RtkSfuClient::audio state not sent", e)
            }
        }
        return true
    }

    override suspend fun muteSelfAudio(): Boolean = setSelfAudio(false)

    override suspend fun unmuteSelfAudio(): Boolean = setSelfAudio(true)

    override suspend fun muteSelfVideo(): Boolean = true

    override suspend fun unmuteSelfVideo(): Boolean = true

    override suspend fun consumePeers(peerIds: List<String>) {
        consumedPeers.addAll(peerIds)
    }

    override suspend fun closeConsumer(peerId: String) {
        consumedPeers.remove(peerId)
    }
}
