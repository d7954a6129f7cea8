/*
 * Sets live socket reconnect behaviour: HTTP 401 calls for signing in again, and other failures
 * wait between retries with a delay that doubles from 1 s up to 30 s.
 */
package com.selbelia.spring.data

import java.net.HttpURLConnection

internal object LiveSocketReconnectPolicy {
    private const val INITIAL_DELAY_MS = 1_000L
    private const val MAX_DELAY_MS = 30_000L

    fun shouldRequireSignIn(httpStatus: Int?): Boolean {
        // A null status never requires sign-in.
        return httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED
    }

    // Exponential backoff, capped at MAX_DELAY_MS.
    fun reconnectDelayMs(attempt: Int): Long {
        val boundedAttempt = attempt.coerceIn(0, 5)
        return (INITIAL_DELAY_MS * (1L shl boundedAttempt)).coerceAtMost(MAX_DELAY_MS)
    }
}
