/*
 * Carries login credentials, with identifier and password both required when decoding.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiLoginRequest(
    val identifier: String,
    val password: String
)
