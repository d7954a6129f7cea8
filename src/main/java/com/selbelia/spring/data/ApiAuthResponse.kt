/*
 * Serializable session returned by register, login, Google login and refresh: the access token,
 * the rotated refresh token, the access token's lifetime in seconds and the signed-in user.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiAuthResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("token_type") val tokenType: String = "Bearer",
    @SerialName("expires_in") val expiresIn: Long,
    val user: ApiUserResponse,
)
