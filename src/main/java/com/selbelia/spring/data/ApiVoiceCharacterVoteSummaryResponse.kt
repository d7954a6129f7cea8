/*
 * Serializable vote summary for one user, mapping three fields to snake_case JSON keys.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing my_vote decodes as null, and missing characters as an empty list.
 */
@Serializable
data class ApiVoiceCharacterVoteSummaryResponse(
    @SerialName("user_id")
    val userId: String,
    @SerialName("total_votes")
    val totalVotes: Long,
    @SerialName("my_vote")
    val myVote: String? = null,
    val characters: List<ApiVoiceCharacterVoteCount> = emptyList(),
)
