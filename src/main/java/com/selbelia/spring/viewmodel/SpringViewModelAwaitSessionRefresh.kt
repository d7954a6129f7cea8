/*
 * Waits until just before the session expires, then refreshes it and schedules the next expiry
 * check. After one failure it waits 30 seconds and tries once more, and a second failure expires
 * the authenticated session.
 */
package com.selbelia.spring.viewmodel

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun SpringViewModel.awaitSessionRefresh(expiresAt: Long) {
    // Refresh one minute before expiry, but no sooner than one second from now.
    val refreshAt = (expiresAt - 60_000L).coerceAtLeast(System.currentTimeMillis() + 1_000L)
    // For example, expiry 5 minutes away gives a 4-minute wait, and expiry 30 seconds away gives
    // about 1 second.
    delay((refreshAt - System.currentTimeMillis()).coerceAtLeast(0L))

    try {
        backendRepository.refreshSession()
        scheduleSessionExpiry()
        return
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        Log.e("SpringViewModel", "Automatic session refresh failed", cause)
    }

    delay(30_000L)

    try {
        backendRepository.refreshSession()
        scheduleSessionExpiry()
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        Log.e("SpringViewModel", "Session refresh retry failed", cause)
        expireAuthenticatedSession()
    }
}
