/*
 * Holds a public user profile decoded from JSON with kotlinx.serialization, where SerialName maps
 * the snake_case keys to Kotlin property names.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only bio, avatarUrl and isDjChoice may be absent from the JSON, and they fall back to their
 * defaults; any other missing key makes decoding fail.
 */
@Serializable
data class ApiPublicUserResponse(
    val id: String,
    val nickname: String,
    @SerialName("unique_id") val uniqueId: String,
    val bio: String? = null,
    val country: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_dj_choice") val isDjChoice: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("follower_count") val followerCount: Long,
    @SerialName("following_count") val followingCount: Long,
    @SerialName("is_following") val isFollowing: Boolean,
)
