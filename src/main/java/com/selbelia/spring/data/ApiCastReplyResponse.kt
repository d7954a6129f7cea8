/*
 * Holds one reply to a cast, decoded by kotlinx.serialization from a JSON object.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys, and every field has no default, so each key must be present
 * and non-null.
 */
@Serializable
data class ApiCastReplyResponse(
    val id: String,
    @SerialName("cast_id") val castId: String,
    @SerialName("author_id") val authorId: String,
    @SerialName("author_nickname") val authorNickname: String,
    val text: String,
    @SerialName("created_at") val createdAt: String,
)
