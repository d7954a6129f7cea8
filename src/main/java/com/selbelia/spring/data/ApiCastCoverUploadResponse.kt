/*
 * Decodes a response whose cover_asset_id field becomes coverAssetId.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiCastCoverUploadResponse(
    @SerialName("cover_asset_id") val coverAssetId: String
)
