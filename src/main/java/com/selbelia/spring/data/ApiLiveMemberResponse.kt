/*
 * Decodes a member record whose snake_case JSON keys map to camelCase properties.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only avatarUrl may be missing or null; timestamps and role stay plain strings.
 */
@Serializable
data class ApiLiveMemberResponse(
    val id: String,
    val nickname: String,
    @SerialName("unique_id") val uniqueId: String,
    val country: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("joined_at") val joinedAt: String,
    val role: String,
)
