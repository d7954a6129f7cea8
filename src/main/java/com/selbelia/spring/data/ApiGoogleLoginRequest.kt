/*
 * Serializes a single token under the JSON key id_token.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiGoogleLoginRequest(
    @SerialName("id_token") val idToken: String
)
