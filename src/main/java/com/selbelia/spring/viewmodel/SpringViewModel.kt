/*
 * Stateless helpers for the view model: host name fallback, ISO-8601 parsing, refresh throttling,
 * grouped number formatting, relative time labels and cover art chosen by keyword; only
 * relativeTime reads the clock.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.model.CoverArtKey
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.util.Locale

private const val HOME_CONTENT_REFRESH_INTERVAL_MILLIS = 60_000L

/**
 * 60 * 60 * 1_000 gives 3,600,000 ms, which is one hour.
 */
private const val MONTHLY_DJ_CHOICE_REFRESH_INTERVAL_MILLIS = 60 * 60 * 1_000L

private const val LIVE_CREATE_CLEANUP_DELAY_MILLIS = 25_000L

internal fun resolveLiveHostDisplayName(
    nickname: String?,
    username: String?,
): String? {
    // Blank counts as missing, so a nickname of spaces falls through to username, and the result
    // is null when both are blank.
    return nickname?.takeIf { it.isNotBlank() }
        ?: username?.takeIf { it.isNotBlank() }
}

internal fun parseIsoInstantMillis(value: String): Long? {
    return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}

internal fun isServerDataRefreshDue(
    lastAttemptAtMs: Long?,
    nowMs: Long,
    minimumIntervalMs: Long,
): Boolean {
    // A null last attempt counts as never tried and is due at once; with last 1,000, now 61,000
    // and interval 60,000 the result is true.
    return lastAttemptAtMs == null || nowMs - lastAttemptAtMs >= minimumIntervalMs
}

internal fun formatSpAmount(amount: Int): String {
    return NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).format(amount)
}

internal fun relativeTime(createdAt: String?): String {
    if (createdAt.isNullOrBlank()) return "Just now"
    return try {
        val instant = Instant.parse(createdAt)
        val now = Instant.now()
        // Clamped at zero so a future timestamp shows Just now; 7,200 s lands in the hour branch
        // and gives 2h ago.
        val seconds = Duration.between(instant, now).seconds.coerceAtLeast(0)
        when {
            seconds < 60 -> "Just now"
            seconds < 3600 -> "${seconds / 60}m ago"
            seconds < 86_400 -> "${seconds / 3600}h ago"
            seconds < 604_800 -> "${seconds / 86_400}d ago"
            else -> "${seconds / 604_800}w ago"
        }
    } catch (e: Exception) {
        "Just now"
    }
}

// Picks a cover by the first keyword group found in the room's combined text.
internal fun coverForRoom(title: String, greeting: String, keyword: String): CoverArtKey {
    val text = "$title $greeting $keyword".lowercase()
    return when {
        listOf("asmr", "sleep", "night", "relax").any { text.contains(it) } -> CoverArtKey.ASMR_NIGHT
        listOf("acoustic", "music", "vinyl", "song").any { text.contains(it) } -> CoverArtKey.ACOUSTIC_STAGE
        listOf("talk", "story", "chat", "voice").any { text.contains(it) } -> CoverArtKey.TALK_ABSTRACT
        else -> CoverArtKey.BANNER_LIVE
    }
}
