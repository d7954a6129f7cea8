/*
 * Rate-limits by delegating to a MessageRateLimiter that starts at 5 invocations per 1-second
 * period; callers check before acting and may replace the limits later.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.chat.MessageRateLimiter
import com.mireto.realtimekit.chat.models.MessageRateLimit
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal class ParticipantsBroadcastRateLimiter(
    currentTime: () -> Instant = { Clock.System.now() },
) {
    // currentTime gives the limiter its notion of now, defaulting to the system clock.
    private val limiter = MessageRateLimiter(
        rateLimits = MessageRateLimit(
            maxInvocations = DEFAULT_RATE_LIMIT,
            periodInSeconds = DEFAULT_PERIOD
        ),
        currentTime = currentTime,
    )

    // Read on every access, so it reflects any change made through updateLimits.
    val limits: MessageRateLimit get() = limiter.limits

    fun updateLimits(maxInvocations: Int, periodInSeconds: Long, scope: CoroutineScope) =
        limiter.updateLimits(maxInvocations, periodInSeconds, scope)

    fun checkRateLimit(): MessageRateLimiter.RateLimitCheckResult = limiter.checkRateLimit()

    private companion object {
        const val DEFAULT_PERIOD: Long = 1
        const val DEFAULT_RATE_LIMIT: Int = 5
    }
}
