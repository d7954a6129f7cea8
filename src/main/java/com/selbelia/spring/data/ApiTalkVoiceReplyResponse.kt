/*
 * Serializable voice reply to a Talk: the audio asset it plays, its author and an optional caption.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiTalkVoiceReplyResponse(
    val id: String,
    @SerialName("talk_id") val talkId: String,
    @SerialName("author_id") val authorId: String,
    @SerialName("author_nickname") val authorNickname: String,
    @SerialName("audio_asset_id") val audioAssetId: String,
    val caption: String? = null,
    @SerialName("created_at") val createdAt: String,
)
