/*
 * Serializable signed playback URL of an audio asset, fetched without an Authorization header.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiAudioPlaybackResponse(
    @SerialName("playback_url") val playbackUrl: String,
    @SerialName("expires_in") val expiresIn: Long? = null,
)
