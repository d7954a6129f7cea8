/*
 * Defines a kotlinx.serialization request body whose snake_case JSON keys map onto camelCase
 * properties through @SerialName.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title, greeting and keyword are required; an omitted optional field decodes to its default,
 * so publishProtocol becomes "rtmp".
 */
@Serializable
data class ApiCreateLiveRequest(
    val title: String,
    val greeting: String,
    val keyword: String,
    @SerialName("fan_only") val fanOnly: Boolean = false,
    @SerialName("invited_fan_ids") val invitedFanIds: List<String> = emptyList(),
    @SerialName("room_id") val roomId: String? = null,
    @SerialName("save_recording") val saveRecording: Boolean = false,
    @SerialName("publish_protocol") val publishProtocol: String = "rtmp",
)
