/*
 * Serializable page of Talk comments; a missing next_cursor means the last page.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiTalkCommentPageResponse(
    val items: List<ApiTalkCommentResponse> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
