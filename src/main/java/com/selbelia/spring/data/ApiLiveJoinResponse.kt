/*
 * Serializable response model that maps snake_case JSON keys to properties; room ID, session ID
 * and status must be present, while the media and room signal fields default to null when missing.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveJoinResponse(
    @SerialName("room_id") val roomId: String,
    @SerialName("session_id") val sessionId: String,
    val status: String,
    @SerialName("media_provider") val mediaProvider: String? = null,
    @SerialName("media_auth_token") val mediaAuthToken: String? = null,
    @SerialName("room_signal_token") val roomSignalToken: String? = null,
    @SerialName("room_signal_expires_in") val roomSignalExpiresIn: Long? = null,
    @SerialName("room_signal_url") val roomSignalUrl: String? = null,
)
