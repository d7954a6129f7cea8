/*
 * Immutable value for one cast, holding its DJ details, counters, flags and replies. As a data
 * class it compares by value, and a changed copy is made through copy.
 */
package com.selbelia.spring.model

/**
 * The audio and custom-cover fields default to null, and replies default to an empty list.
 */
data class CastItem(
    val id: String,
    val title: String,
    val djId: String,
    val djName: String,
    val djAvatarKey: CoverArtKey,
    val coverKey: CoverArtKey,
    val customCoverUri: String? = null,
    val tags: List<String>,
    val durationSec: Int,
    val playCount: Long,
    val likeCount: Int,
    val giftCount: Int,
    val isLiked: Boolean = false,
    val isSaved: Boolean = false,
    val wasLiveBroadcast: Boolean = false,
    val createdAgo: String,
    val audioFilePath: String? = null,
    val audioAssetId: String? = null,
    val replies: List<CastReply> = emptyList()
)
