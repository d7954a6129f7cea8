/*
 * Serializable audio asset after its upload was completed.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiAudioAssetResponse(
    @SerialName("asset_id") val assetId: String,
    val status: String? = null,
    @SerialName("content_type") val contentType: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
)
