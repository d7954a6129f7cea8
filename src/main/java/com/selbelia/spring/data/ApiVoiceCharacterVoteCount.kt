/*
 * Serializable pairing of a character string with its vote count.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiVoiceCharacterVoteCount(
    val character: String,
    val votes: Long,
)
