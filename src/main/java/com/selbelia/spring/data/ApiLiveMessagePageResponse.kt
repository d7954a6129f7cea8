/*
 * Serializable wrapper for a list of message responses; a missing items field decodes as empty.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveMessagePageResponse(
    val items: List<ApiLiveMessageResponse> = emptyList()
)
