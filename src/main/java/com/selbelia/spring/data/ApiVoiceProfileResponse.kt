/*
 * Holds a voice profile decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties; updated_at stays an unparsed string.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiVoiceProfileResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("audio_asset_id") val audioAssetId: String,
    @SerialName("updated_at") val updatedAt: String,
)
