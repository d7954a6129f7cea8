/*
 * Serializable notification mutation result; status must be present, while the JSON key
 * updated_count is optional.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiNotificationMutationResponse(
    val status: String,
    @SerialName("updated_count") val updatedCount: Long? = null
)
