/*
 * Models one live-room message decoded from JSON, mapping snake_case keys to Kotlin properties.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing sender_role or sender_nickname keys decode as null; every other field is required.
 */
@Serializable
data class ApiLiveMessageResponse(
    val id: String,
    @SerialName("room_id") val roomId: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("sender_role") val senderRole: String? = null,
    @SerialName("sender_nickname") val senderNickname: String? = null,
    val kind: String,
    val text: String,
    @SerialName("created_at") val createdAt: String,
)
