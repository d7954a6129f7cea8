/*
 * Pairs a room and session id with whether leaving succeeded.
 */
package com.selbelia.spring.data

data class ListenerPlaybackStopRequest(
    val roomId: String,
    val sessionId: String,
    val leaveRequestSucceeded: Boolean,
)
