/*
 * Holds one user's profile as an immutable value: identity, avatar, social counts, live status and
 * voice-intro votes; updates go through copy(), and equality compares every field, including the
 * vote list.
 */
package com.selbelia.spring.model

/**
 * Only the first five fields are required; the rest default to zero counts, null optionals, false
 * flags or fixed strings.
 */
data class UserProfile(
    val id: String,
    val nickname: String,
    val uniqueId: String,
    val bioNotice: String,
    val avatarKey: CoverArtKey,
    val customAvatarUri: String? = null,
    val isDefaultLogoAvatar: Boolean = false,
    val isDjChoice: Boolean = false,
    val country: String = "US",
    val gender: String = "Unspecified",
    val birthday: String = "1999-05-14",
    val followerCount: Int = 0,
    val followingCount: Int = 0,
    val isFollowing: Boolean = false,
    val isLiveNow: Boolean = false,
    val activeLiveId: String? = null,
    val isBlocked: Boolean = false,
    val topVoiceTrait: String? = null,
    val voiceDurationSec: Int = 0,
    val voiceVoteCount: Int = 0,
    val voiceCharacterVotes: List<VoiceCharacterVoteCount> = emptyList(),
    val myVoiceCharacterVote: String? = null,
    /** Chemin local du fichier audio de l'intro vocale. */
    val voiceFilePath: String? = null,
    /** Nombre cumulé de SP reçus par l'utilisateur. */
    val spReceivedTotal: Int = 0
)
