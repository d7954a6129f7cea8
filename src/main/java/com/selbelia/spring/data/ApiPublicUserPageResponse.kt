/*
 * Holds one page of public users and the cursor for the next page.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the JSON omits a field, items becomes an empty list and nextCursor becomes null.
 */
@Serializable
data class ApiPublicUserPageResponse(
    val items: List<ApiPublicUserResponse> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null
)
