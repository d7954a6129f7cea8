/*
 * Pairs a room identifier with a session identifier for a pending live-listener leave.
 */
package com.selbelia.spring.data

data class PendingLiveListenerLeave(
    val roomId: String,
    val sessionId: String,
)
