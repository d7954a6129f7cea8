/*
 * JSON body pairing the audio_asset_id with a caption that may be left out, in which case it
 * decodes as null.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiCreateTalkVoiceReplyRequest(
    @SerialName("audio_asset_id") val audioAssetId: String,
    val caption: String? = null,
)
