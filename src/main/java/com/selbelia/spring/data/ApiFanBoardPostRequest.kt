/*
 * Serializable request body for a post: required text, plus an optional mention label and privacy
 * flag.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two fields use snake_case JSON keys via SerialName; mentionLabel defaults to null and isPrivate
 * to false.
 */
@Serializable
data class ApiFanBoardPostRequest(
    val text: String,
    @SerialName("mention_label")
    val mentionLabel: String? = null,
    @SerialName("is_private")
    val isPrivate: Boolean = false,
)
