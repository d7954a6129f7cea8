/*
 * Immutable snapshot of one broadcast; defaults describe an idle, unmuted session with no room.
 */
package com.selbelia.spring.data

data class LiveBroadcastState(
    val roomId: String? = null,
    val status: LiveBroadcastStatus = LiveBroadcastStatus.IDLE,
    val isMuted: Boolean = false,
    val error: String? = null,
)
