/*
 * Request body carrying one audio asset ID, serialized under the key audio_asset_id.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiSetVoiceProfileRequest(
    @SerialName("audio_asset_id") val audioAssetId: String,
)
