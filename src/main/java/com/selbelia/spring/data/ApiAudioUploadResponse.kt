/*
 * Serializable audio upload reservation: the asset id, the URL the bytes are PUT to and the
 * content type they must carry.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiAudioUploadResponse(
    @SerialName("asset_id") val assetId: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("expires_in") val expiresIn: Long? = null,
)
