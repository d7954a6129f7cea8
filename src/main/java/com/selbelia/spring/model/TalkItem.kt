/*
 * Immutable state of one talk post: its author, text and styling, like and visit counters, voice
 * replies and the comments loaded so far. Being a data class, it compares by value, and an update
 * is a copy with changed fields.
 */
package com.selbelia.spring.model

/**
 * Only id, authorId, authorName, authorAvatarKey and text lack defaults. commentsNextCursor and
 * isLoadingComments keep comment paging state next to the loaded comments.
 */
data class TalkItem(
    val id: String,
    val backendId: String? = null,
    val authorId: String,
    val authorName: String,
    val authorAvatarKey: CoverArtKey,
    val text: String,
    val title: String? = null,
    val bgColor: TalkBgColor = TalkBgColor.BLUE,
    val customImageUri: String? = null,
    val textSizeSp: Int = 20,
    val textColorHex: Long = 0xFFFFFFFFL,
    val isOneDayOnly: Boolean = false,
    val isProfilePrivate: Boolean = false,
    val isEventBanner: Boolean = false,
    val likeCount: Int = 0,
    val isLiked: Boolean = false,
    val visitCount: Long = 0,
    val createdAgo: String = "1h ago",
    val voiceReplies: List<TalkVoiceReply> = emptyList(),
    val comments: List<TalkComment> = emptyList(),
    // Cursor for comment pagination
    val commentsNextCursor: String? = null,
    val isLoadingComments: Boolean = false
)
