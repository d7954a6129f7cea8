/*
 * Describes one month's entry decoded with kotlinx.serialization, with @SerialName mapping
 * snake_case JSON keys onto these properties.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only avatarUrl and liveRoomId have defaults, so JSON missing any other key fails to decode.
 */
@Serializable
data class ApiDjChoiceMonthResponse(
    @SerialName("month_start") val monthStart: String,
    @SerialName("user_id") val userId: String,
    val nickname: String,
    @SerialName("unique_id") val uniqueId: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val intro: String,
    @SerialName("is_current") val isCurrent: Boolean,
    @SerialName("live_room_id") val liveRoomId: String? = null
)
