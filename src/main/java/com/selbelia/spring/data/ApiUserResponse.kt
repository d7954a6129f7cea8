/*
 * Holds one user record decoded from JSON with kotlinx.serialization, where each SerialName ties a
 * snake_case JSON key to its camelCase property.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with a default may be left out of the JSON and take that default; a missing id, nickname,
 * unique_id, username_set, country or either count makes decoding throw.
 */
@Serializable
data class ApiUserResponse(
    @SerialName("id") val id: String,
    @SerialName("nickname") val nickname: String,
    @SerialName("bio") val bio: String? = null,
    @SerialName("unique_id") val uniqueId: String,
    @SerialName("username_set") val usernameSet: Boolean,
    @SerialName("country") val country: String,
    @SerialName("gender") val gender: String = "Unspecified",
    @SerialName("birthday") val birthday: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("is_dj_choice") val isDjChoice: Boolean = false,
    @SerialName("follower_count") val followerCount: Long,
    @SerialName("following_count") val followingCount: Long
)
