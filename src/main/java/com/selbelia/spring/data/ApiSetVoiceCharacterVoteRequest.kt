package com.selbelia.spring.data

import kotlinx.serialization.Serializable

/**
 * 语音合成角色投票请求
 */
@Serializable
data class ApiSetVoiceCharacterVoteRequest(
    val character: String,
)
