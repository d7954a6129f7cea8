/*
 * Immutable live chat entry that covers user text, system events, gifts and tap love in one shape;
 * the defaults describe a plain, server-confirmed user message.
 */
package com.selbelia.spring.model

/**
 * The generated equals compares every field, so copies that differ only in isServerConfirmed are
 * unequal.
 */
data class LiveChatMessage(
    val id: String,
    val senderName: String,
    val message: String,
    val senderAvatarKey: CoverArtKey = CoverArtKey.ASMR_NIGHT,
    val senderAvatarUri: String? = null,
    val senderDefaultLogoAvatar: Boolean = false,
    val isSystem: Boolean = false,
    val giftSp: Int = 0,
    val giftName: String? = null,
    val isTapLove: Boolean = false,
    val timestamp: String = "now",
    val giftId: String? = null,
    val giftImageUrl: String? = null,
    val senderRole: String? = null,
    val systemEvent: String? = null,
    val isServerConfirmed: Boolean = true,
    val senderId: String? = null,
)
