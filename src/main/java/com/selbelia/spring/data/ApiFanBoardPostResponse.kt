/*
 * Serializable fan board post; the author's nickname arrives under author_nickname.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent mention_label decodes to null and absent is_private to false; created_at is kept as the
 * raw string, with no date parsing here.
 */
@Serializable
data class ApiFanBoardPostResponse(
    val id: String,
    @SerialName("author_id") val authorId: String,
    @SerialName("author_nickname") val authorName: String,
    val text: String,
    @SerialName("mention_label") val mentionLabel: String? = null,
    @SerialName("is_private") val isPrivate: Boolean = false,
    @SerialName("created_at") val createdAt: String,
)
