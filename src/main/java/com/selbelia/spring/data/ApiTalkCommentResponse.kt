/*
 * Serializable Talk comment with its author and creation time.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiTalkCommentResponse(
    val id: String,
    @SerialName("author_id") val authorId: String,
    @SerialName("author_nickname") val authorNickname: String,
    val text: String,
    @SerialName("created_at") val createdAt: String,
)
