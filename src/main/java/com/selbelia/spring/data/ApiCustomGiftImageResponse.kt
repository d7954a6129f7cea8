/*
 * Decodes a JSON response whose object_key and size_bytes fields map to a String key and a Long
 * size.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiCustomGiftImageResponse(
    @SerialName("object_key") val objectKey: String,
    @SerialName("size_bytes") val sizeBytes: Long,
)
