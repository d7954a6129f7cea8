/*
 * Serializable request body holding one message text string, which must be present when decoding.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveMessageRequest(
    val text: String
)
