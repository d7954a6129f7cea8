/*
 * Serializable saved Live recording: its room, title, status and times, with an optional download
 * URL.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveRecordingResponse(
    @SerialName("room_id") val roomId: String,
    val title: String,
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
)
