/*
 * Supervises a live audio publisher connection: run() checks the link once a second and, when it
 * drops, calls reconnect() repeatedly with growing delays from reconnectDelayMs until the link is
 * back or shouldRun() turns false.
 */
package com.selbelia.spring.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal object LivePublisherReconnectPolicy {
    private const val INITIAL_DELAY_MS = 1_000L
    private const val MAX_DELAY_MS = 30_000L
    private const val CONNECTION_CHECK_INTERVAL_MS = 1_000L

    // Exponential backoff, capped at MAX_DELAY_MS.
    fun reconnectDelayMs(attempt: Int): Long {
        // Clamping the exponent to 0..5 keeps the shift small and makes negative attempts behave
        // like attempt 0.
        val boundedAttempt = attempt.coerceIn(0, 5)
        // Attempt 0 gives 1000 ms and attempt 3 gives 8000 ms; attempt 5 and above give 32000 ms,
        // which is capped to 30000 ms.
        return (INITIAL_DELAY_MS * (1L shl boundedAttempt)).coerceAtMost(MAX_DELAY_MS)
    }

    // Polls the connection while shouldRun() holds and retries reconnect() with backoff once it drops.
    internal suspend fun run(
        isConnected: () -> Boolean,
        shouldRun: () -> Boolean,
        reconnect: suspend () -> Unit,
        onConnectionLost: () -> Unit = {},
        onConnectionRestored: () -> Unit = {},
        onAttemptFailed: (Exception) -> Unit = {},
        wait: suspend (Long) -> Unit = { delay(it) }
    ) {
        var attempt = 0
        while (shouldRun()) {
            wait(CONNECTION_CHECK_INTERVAL_MS)
            // The outage path is skipped while the link is up or stopping; the loop condition then
            // exits if stopping.
            if (!shouldRun() || isConnected()) continue

            onConnectionLost()
            while (shouldRun() && !isConnected()) {
                wait(reconnectDelayMs(attempt))
                if (!shouldRun()) return
                try {
                    reconnect()
                    // A reconnect() that returns without restoring the link counts as a failed
                    // attempt through IllegalStateException.
                    check(isConnected()) { "Live audio publisher did not reconnect" }
                    attempt = 0
                } catch (failure: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops rather than counting it as a
                    // failed attempt.
                    throw failure
                } catch (failure: Exception) {
                    onAttemptFailed(failure)
                    attempt += 1
                }
            }
            // Restoration is reported only when the inner loop ended with a live link, not when it
            // ended because shouldRun() turned false.
            if (shouldRun() && isConnected()) {
                // The next outage starts again from the initial delay.
                attempt = 0
                onConnectionRestored()
            }
        }
    }
}
