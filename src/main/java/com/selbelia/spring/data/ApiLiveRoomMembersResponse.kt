/*
 * Carries a live room's chat-frozen flag and member list, decoded from snake_case JSON keys.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent spoon_count becomes null and absent items an empty list.
 */
@Serializable
data class ApiLiveRoomMembersResponse(
    @SerialName("room_id") val roomId: String,
    @SerialName("chat_frozen") val chatFrozen: Boolean,
    @SerialName("spoon_count") val spoonCount: Int? = null,
    val items: List<ApiLiveMemberResponse> = emptyList()
)
