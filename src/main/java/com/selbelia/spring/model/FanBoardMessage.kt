/*
 * Immutable fan board post holding author details, text, an optional mention, privacy and blinding
 * flags, reply count and a preformatted age.
 */
package com.selbelia.spring.model

data class FanBoardMessage(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorAvatarKey: CoverArtKey,
    val text: String,
    val mentionLabel: String? = null,
    val isPrivate: Boolean = false,
    val isBlinded: Boolean = false,
    val replyCount: Int = 0,
    val timeAgo: String,
)
