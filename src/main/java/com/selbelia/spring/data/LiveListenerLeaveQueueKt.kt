/*
 * Encodes a pending leave as a length-prefixed string and parses it back, signalling malformed
 * input with IllegalArgumentException, which the queue treats as grounds to discard the entry.
 */
@file:JvmName("LiveListenerLeaveQueueKt")

package com.selbelia.spring.data

// Format: "<room ID length>:<room ID><session ID>".
fun encodePendingLiveListenerLeave(request: PendingLiveListenerLeave): String =
    "${request.roomId.length}:${request.roomId}${request.sessionId}"

/**
 * The length prefix, not a second separator, marks where the room ID ends, so either ID may
 * contain colons.
 */
fun decodePendingLiveListenerLeave(encoded: String): PendingLiveListenerLeave {
    val separator = encoded.indexOf(':')
    require(separator > 0) { "Missing room ID length" }

    val roomIdLength = encoded.substring(0, separator).toIntOrNull()
    require(roomIdLength != null && roomIdLength > 0) { "Invalid room ID length" }

    val roomIdStart = separator + 1
    // Strict less-than keeps at least one character for the session ID: "3:abcxy" has length 7,
    // start 2, and 3 < 5 gives room abc, session xy.
    require(roomIdLength < encoded.length - roomIdStart) { "Missing room or session ID" }

    val roomIdEnd = roomIdStart + roomIdLength
    val request = PendingLiveListenerLeave(
        roomId = encoded.substring(roomIdStart, roomIdEnd),
        sessionId = encoded.substring(roomIdEnd),
    )
    require(request.roomId.isNotBlank() && request.sessionId.isNotBlank()) {
        "Room and session IDs must not be blank"
    }
    return request
}
