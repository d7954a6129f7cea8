/*
 * Maps snake_case JSON keys onto a status, a required balance and two nullable strings.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiGiftResponse(
    val status: String,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("remaining_balance") val remainingBalance: Long,
    @SerialName("image_url") val imageUrl: String? = null
)
