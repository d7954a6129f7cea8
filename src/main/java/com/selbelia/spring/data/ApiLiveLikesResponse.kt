/*
 * Holds a like flag and its total, with likeCount read from like_count.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveLikesResponse(
    val liked: Boolean,
    @SerialName("like_count") val likeCount: Int,
)
