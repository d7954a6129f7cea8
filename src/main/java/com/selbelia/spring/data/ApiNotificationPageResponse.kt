/*
 * Serializable notification page where missing items decode as an empty list and a missing
 * next_cursor as null.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiNotificationPageResponse(
    val items: List<ApiNotificationResponse> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null
)
