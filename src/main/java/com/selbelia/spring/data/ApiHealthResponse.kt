/*
 * Holds three required strings, so decoding fails if any key is absent.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiHealthResponse(
    val status: String,
    val service: String,
    val timestamp: String
)
