/*
 * Wraps a page of replies; absent items decode as an empty list.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiCastReplyPageResponse(
    val items: List<ApiCastReplyResponse> = emptyList()
)
