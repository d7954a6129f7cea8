/*
 * One feed page, decoded as untyped JSON item maps plus an optional next cursor.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing keys decode to an empty list and null instead of failing.
 */
@Serializable
data class ApiFeedResponse(
    val items: List<Map<String, JsonElement>> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
