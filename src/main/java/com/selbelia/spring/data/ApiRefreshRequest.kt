/*
 * Request body that carries a refresh token, serialized under the refresh_token key.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiRefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
