/*
 * Wraps one page of voice replies; a missing items key decodes as an empty list.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiTalkVoiceReplyPageResponse(
    val items: List<ApiTalkVoiceReplyResponse> = emptyList()
)
