/*
 * Delays between reconnect attempts: doubling from one second up to a cap, optionally jittered.
 */
package com.mireto.realtimekit.internal.sockrates.backoff

import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

interface Backoff {
    val attemptsTillNow: Int
    fun nextBackoffDuration(): Duration
    fun reset()
}

class ExponentialBackoff(
    private val jitter: Boolean,
    private val baseMillis: Long = 1000,
    private val maxMillis: Long = 30_000,
) : Backoff {
    override var attemptsTillNow: Int = 0
        private set

    override fun nextBackoffDuration(): Duration {
        // The shift is capped at 20 because Long shl uses only the low six bits of its count, so a
        // larger attempt number could wrap; the defaults give 1000, 2000, 4000, 8000, 16000, then
        // 30000 ms from the cap.
        val exp = baseMillis shl minOf(attemptsTillNow, 20)
        attemptsTillNow++
        val capped = minOf(exp, maxMillis)
        // Jitter picks from capped/2 to capped inclusive: capped 4000 gives 2000 plus
        // nextLong(2001), so 2000 to 4000 ms.
        return (if (jitter) capped / 2 + Random.nextLong(capped / 2 + 1) else capped).milliseconds
    }

    /**
     * The next call starts again at baseMillis.
     */
    override fun reset() {
        attemptsTillNow = 0
    }
}
