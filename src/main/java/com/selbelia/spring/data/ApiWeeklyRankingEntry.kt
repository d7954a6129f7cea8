/*
 * Holds one weekly ranking row decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only image_url may be absent from the input and then decodes as null; every other field is
 * required.
 */
@Serializable
data class ApiWeeklyRankingEntry(
    @SerialName("user_id") val userId: String,
    val name: String,
    val subtitle: String,
    @SerialName("image_url") val imageUrl: String? = null,
    val score: Long,
    @SerialName("score_unit") val scoreUnit: String,
)
