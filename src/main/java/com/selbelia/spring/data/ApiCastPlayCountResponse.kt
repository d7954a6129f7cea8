/*
 * Carries a cast id and its Long play count from snake_case serialized fields.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiCastPlayCountResponse(
    @SerialName("cast_id") val castId: String,
    @SerialName("play_count") val playCount: Long
)
