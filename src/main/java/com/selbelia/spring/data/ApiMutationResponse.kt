/*
 * Serializable mutation result whose id and status both decode as null when absent.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiMutationResponse(
    val id: String? = null,
    val status: String? = null
)
