/*
 * Serializable request body whose single required field is the text.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiCreateTalkCommentRequest(
    val text: String,
)
