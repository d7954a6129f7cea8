/*
 * Immutable record of a voice reply, holding its author, caption, audio length and likes.
 */
package com.selbelia.spring.model

/**
 * By default a reply is unliked, has no local audio file and shows "Just now".
 */
data class TalkVoiceReply(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorAvatarKey: CoverArtKey,
    val caption: String,
    val durationSec: Int,
    val likeCount: Int,
    val isLiked: Boolean = false,
    val audioFilePath: String? = null,
    val timeAgo: String = "Just now"
)
