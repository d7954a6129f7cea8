/*
 * Decodes a recording download URL and its expires_in value from snake_case JSON; both fields
 * required.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveRecordingDownloadUrlResponse(
    @SerialName("download_url") val downloadUrl: String,
    @SerialName("expires_in") val expiresIn: Long,
)
