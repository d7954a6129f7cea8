/*
 * Serializable request body holding one required role string, with no default value.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveMemberRoleRequest(
    val role: String
)
