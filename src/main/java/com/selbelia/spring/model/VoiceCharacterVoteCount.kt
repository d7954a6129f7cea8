/*
 * Pairs one voice character label with its vote tally, as listed in a profile's
 * voiceCharacterVotes.
 */
package com.selbelia.spring.model

data class VoiceCharacterVoteCount(
    val character: String,
    val votes: Int
)
