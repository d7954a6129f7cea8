/*
 * Makes concurrent callers that present the same refresh token share one execution of the refresh
 * and receive its result or exception. A mutex guards the map of pending deferreds; the first
 * caller owns the work and clears its entry when done, so a later call starts a new refresh.
 */
package com.selbelia.spring.data

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coalesces concurrent refreshes that share the same refresh token.
 */
class SessionRefreshSingleFlight<T> {
    private val mutex = Mutex()
    private val inFlight = mutableMapOf<String, CompletableDeferred<T>>()

    suspend fun run(refreshToken: String, refresh: suspend () -> T): T {
        val (deferred, owner) = mutex.withLock {
            inFlight[refreshToken]?.let { return@withLock it to false }
            val created = CompletableDeferred<T>()
            inFlight[refreshToken] = created
            created to true
        }

        if (owner) {
            // The owner cannot be cancelled here, so it always completes the deferred and clears
            // the map entry; otherwise waiters could hang forever.
            withContext(NonCancellable) {
                try {
                    deferred.complete(refresh())
                } catch (error: Throwable) {
                    deferred.completeExceptionally(error)
                } finally {
                    mutex.withLock {
                        if (inFlight[refreshToken] === deferred) {
                            inFlight.remove(refreshToken)
                        }
                    }
                }
            }
        }

        // Waiters rethrow the owner's exception here.
        return deferred.await()
    }
}
