/*
 * Holds one live room as an immutable value: host details, cover art, listing text and tags,
 * counters, switches, streaming choices, timing, invited fans, chat messages and the viewer's own
 * like and kick state.
 */
package com.selbelia.spring.model

/**
 * As a data class, changes are made through copy(), and equality compares every field, including
 * the full messages list. Only the id, title, greeting, host fields, cover key, keyword, tags and
 * the three counts lack defaults; publishing defaults to RTMP with no media provider.
 */
data class LiveRoom(
    val id: String,
    val title: String,
    val greeting: String,
    val djId: String,
    val djName: String,
    val djAvatarKey: CoverArtKey,
    val djAvatarUri: String? = null,
    val djDefaultLogoAvatar: Boolean = false,
    val coverKey: CoverArtKey,
    val customCoverUri: String? = null,
    val sharedCoverUrl: String? = null,
    val keyword: String,
    val tags: List<String>,
    val memberCount: Int,
    val likeCount: Int,
    val spCount: Int,
    val isFanLive: Boolean = false,
    val isChoice: Boolean = false,
    val isLiveCallEnabled: Boolean = true,
    val isAgeRestricted: Boolean = false,
    val isBlind: Boolean = false,
    val saveLiveRecording: Boolean = false,
    val publishProtocol: LivePublishProtocol = LivePublishProtocol.RTMP,
    val mediaProvider: LiveMediaProvider? = null,
    val isFrozen: Boolean = false,
    val elapsedMinutes: Int = 0,
    val startedAtMillis: Long? = null,
    val invitedFanIds: List<String> = emptyList(),
    val messages: List<LiveChatMessage> = emptyList(),
    val isLiked: Boolean = false,
    val isKicked: Boolean = false,
    val liveLoveBurstSequence: Long = 0L
)
