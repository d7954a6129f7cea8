/*
 * Serializable response holding one non-null string, decoded from the cover_url key into coverUrl.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveCoverResponse(
    @SerialName("cover_url") val coverUrl: String,
)
