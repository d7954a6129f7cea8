/*
 * Serializable request body holding one session ID, written to JSON under the key session_id.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveJoinRequest(
    @SerialName("session_id") val sessionId: String,
)
