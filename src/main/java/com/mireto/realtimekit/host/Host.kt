/*
 * Host moderation: muting or kicking other peers over the meeting socket.
 */
package com.mireto.realtimekit.host

import com.mireto.realtimekit.media.MediaRoomController
import com.mireto.realtimekit.network.info.HostPermissions
import com.mireto.realtimekit.socket.handlers.SocketRoomEventHandler
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import socket.room.PeerStatusUpdate

/**
 * Host actions aimed at another peer, named by its peer id; the caller gets no result back,
 * because each call either sends one event or sends nothing.
 */
interface IHostController {
    suspend fun muteAudio(peerId: String)
    suspend fun muteVideo(peerId: String)
    suspend fun kickPeer(peerId: String)
}

/**
 * Each method checks its own host permission flag first; when the flag is false the call returns
 * quietly, sending nothing and reporting no HostError.
 */
internal class HostSocketServiceController(
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider,
    private val hostPermissions: HostPermissions,
    private val socketService: SocketService,
    private val mediaRoomController: MediaRoomController,
    private val socketRoomEventHandler: SocketRoomEventHandler,
) : IHostController {
    override suspend fun muteAudio(peerId: String) {
        if (hostPermissions.canMuteAudio) {
            // All three actions send the same payload, a PeerStatusUpdate holding only the target
            // peer id, so the event id alone tells them apart; MediaRoomController's room listener
            // answers HOST_MUTE_AUDIO and HOST_MUTE_VIDEO by disabling its own audio or video.
            socketService.send(RoomSocketEvent.HOST_MUTE_AUDIO.id, PeerStatusUpdate(peer_id = peerId).encode())
        }
    }

    override suspend fun muteVideo(peerId: String) {
        if (hostPermissions.canMuteVideo) {
            socketService.send(RoomSocketEvent.HOST_MUTE_VIDEO.id, PeerStatusUpdate(peer_id = peerId).encode())
        }
    }

    override suspend fun kickPeer(peerId: String) {
        if (hostPermissions.canKickParticipant) {
            socketService.send(RoomSocketEvent.KICK_PEER.id, PeerStatusUpdate(peer_id = peerId).encode())
        }
    }
}

/**
 * One case for each of the three permission flags checked above.
 */
sealed class HostError {
    class MuteAudioPermissionDenied : HostError()
    class MuteVideoPermissionDenied : HostError()
    class KickPermissionDenied : HostError()
}
