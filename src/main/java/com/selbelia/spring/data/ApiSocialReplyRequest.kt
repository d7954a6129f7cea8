/*
 * Request body carrying the text of a social reply as a single string field.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiSocialReplyRequest(
    val text: String,
)
