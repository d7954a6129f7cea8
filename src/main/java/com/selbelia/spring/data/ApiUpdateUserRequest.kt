/*
 * Serializable profile update body; every field is optional, and a field left null is not sent.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiUpdateUserRequest(
    val nickname: String? = null,
    val bio: String? = null,
    val country: String? = null,
    val gender: String? = null,
    val birthday: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
