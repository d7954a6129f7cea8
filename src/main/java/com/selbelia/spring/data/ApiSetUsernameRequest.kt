/*
 * Serializable request body that carries only the requested username string.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiSetUsernameRequest(
    val username: String,
)
