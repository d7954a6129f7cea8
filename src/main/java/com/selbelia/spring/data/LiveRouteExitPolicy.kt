/*
 * Leaving a live room's route disconnects unless that same room stays minimized.
 */
package com.selbelia.spring.data

internal object LiveRouteExitPolicy {
    fun shouldDisconnect(roomId: String, minimizedRoomId: String?): Boolean =
        minimizedRoomId != roomId
}
