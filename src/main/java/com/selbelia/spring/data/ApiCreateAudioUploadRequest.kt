/*
 * Carries the body of a request to create an audio upload, serialized with snake_case keys.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only contentType has a default, so callers may leave it out.
 */
@Serializable
data class ApiCreateAudioUploadRequest(
    val purpose: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("content_type") val contentType: String? = null,
)
