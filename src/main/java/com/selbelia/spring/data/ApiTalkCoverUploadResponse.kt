/*
 * Deserializes a cover upload reply, mapping JSON key cover_asset_id to coverAssetId.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiTalkCoverUploadResponse(
    @SerialName("cover_asset_id")
    val coverAssetId: String
)
