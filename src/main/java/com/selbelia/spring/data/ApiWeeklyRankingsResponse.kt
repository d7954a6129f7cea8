/*
 * Holds a weekly rankings payload decoded by kotlinx.serialization, mapping snake_case JSON keys
 * onto three ranking lists.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only period_days is required; a missing ranking list decodes as empty.
 */
@Serializable
data class ApiWeeklyRankingsResponse(
    @SerialName("period_days") val periodDays: Int,
    @SerialName("top_djs") val topDjs: List<ApiWeeklyRankingEntry> = emptyList(),
    @SerialName("top_casts") val topCasts: List<ApiWeeklyRankingEntry> = emptyList(),
    @SerialName("top_spenders") val topSpenders: List<ApiWeeklyRankingEntry> = emptyList()
)
