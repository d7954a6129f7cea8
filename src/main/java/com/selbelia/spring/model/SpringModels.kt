/*
 * Shared option lists and stateless helpers for live rooms: clamping cast length, cutting text by
 * code points, swapping an optimistic chat message for its server copy, collapsing repeated
 * live_love notices, and gating gift celebrations. Each helper returns a new value or list and
 * never mutates its input, so callers must keep the result.
 */
package com.selbelia.spring.model

val VOICE_TRAIT_OPTIONS: List<String> = listOf(
    "Warm & Soothing",
    "Sweet & Cozy",
    "Deep & Resonant",
    "Crisp & Energetic",
    "Playful & Bright",
    "Calm & ASMR",
    "Storyteller",
    "Late-Night Radio",
    "Melodic",
    "Witty & Sharp",
    "Gentle Whisper",
    "Charismatic",
    "Clear & Studio",
    "Soulful",
)

val LIVE_KEYWORDS: List<String> = listOf(
    "ASMR",
    "Music",
    "Late Night",
    "Storytelling",
    "Education",
    "Chill",
    "Advice",
    "Comedy",
)

const val MIN_CAST_DURATION_SEC: Int = 30
const val MAX_CAST_DURATION_SEC: Int = 300

/**
 * Example: 10 becomes 30, 500 becomes 300, and 120 stays 120.
 */
fun clampCastDurationSec(durationSec: Int): Int =
    durationSec.coerceIn(MIN_CAST_DURATION_SEC, MAX_CAST_DURATION_SEC)

fun String.takeCodePoints(maxCodePoints: Int): String {
    require(maxCodePoints >= 0)
    // Counting code points keeps surrogate pairs such as emoji whole: for "a😀b" and 2 the end
    // index is 3 chars, giving "a😀" rather than a split pair.
    val endIndex = offsetByCodePoints(
        0,
        codePointCount(0, length).coerceAtMost(maxCodePoints)
    )
    return substring(0, endIndex)
}

fun reconcileLiveChatMessage(
    messages: List<LiveChatMessage>,
    optimisticMessageId: String,
    serverMessageId: String,
): List<LiveChatMessage> {
    val optimisticIndex = messages.indexOfFirst { it.id == optimisticMessageId }
    if (optimisticIndex < 0) return messages

    // The server copy already arrived separately: drop the optimistic duplicate.
    val existingServerIndex = messages.indexOfFirst { it.id == serverMessageId }
    // The index comparison matters when both ids are equal, which would otherwise drop the only
    // copy.
    if (existingServerIndex >= 0 && existingServerIndex != optimisticIndex) {
        return messages.filterIndexed { index, _ -> index != optimisticIndex }
    }

    // The optimistic entry keeps its position and content but takes the server id and is marked
    // confirmed, so a later server echo matches the check above.
    return messages.mapIndexed { index, message ->
        if (index != optimisticIndex) {
            message
        } else {
            message.copy(
                id = serverMessageId,
                isServerConfirmed = true,
            )
        }
    }
}

/**
 * Gaps are clamped: 5 to 8 gives 3, 8 to 5 gives 0, 0 to 100 gives 20.
 */
fun sharedHeartBurstCount(previousSequence: Long, currentSequence: Long): Int =
    (currentSequence - previousSequence).coerceIn(0L, 20L).toInt()

fun shouldAnimateSharedLiveLove(senderId: String, currentUserId: String): Boolean =
    senderId != currentUserId

fun isDjChoiceUser(userId: String?, djChoiceUserIds: Set<String>): Boolean =
    userId != null && userId in djChoiceUserIds

fun coalesceLiveLoveNotification(
    messages: List<LiveChatMessage>,
    notification: LiveChatMessage,
): List<LiveChatMessage> {
    // Other messages are appended unchanged; a live_love notice first removes earlier live_love
    // notices from the same non-null sender, so each sender shows only the latest one.
    if (notification.systemEvent != "live_love") {
        return messages + notification
    }
    val senderId = notification.senderId
    val withoutRepeatedSender = messages.filterNot {
        it.systemEvent == "live_love" && it.senderId != null && it.senderId == senderId
    }
    return withoutRepeatedSender + notification
}

/**
 * An optimistic copy and an already handled gift are both skipped.
 */
fun shouldCelebrateLiveGift(message: LiveChatMessage, handledGiftIds: Set<String>): Boolean =
    message.giftId != null &&
        message.isServerConfirmed &&
        message.id !in handledGiftIds
