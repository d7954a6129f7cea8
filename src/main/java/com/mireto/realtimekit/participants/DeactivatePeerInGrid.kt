/*
 * Deactivates one peer on the room node, destroys the view of a matching joined participant if
 * present, and records the peer as deactivated in gridState.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.observability.RtkLogger
import java.util.concurrent.CancellationException

internal suspend fun ParticipantController.deactivatePeerInGrid(peerId: String) {
    // Any failure still marks the peer as deactivated locally; cancellation is propagated.
    try {
        roomNodeController.deactivatePeer(peerId)
        joinedParticipants.find { participant -> participant.id == peerId }?.let {
            videoUtils?.destroyView(it)
        }
        gridState.markPeerDeactivated(peerId)
        RtkLogger.debug("ParticipantController::executeGridTransition::deactivated::$peerId")
    } catch (e: CancellationException) {
        // Rethrown so the broad Exception catch below does not swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        gridState.markPeerDeactivated(peerId)
    }
}
