/*
 * Fetches this device's Firebase Cloud Messaging registration token as a suspending call,
 * returning null when Firebase cannot be started. currentToken first initializes Firebase from the
 * application context, then turns the messaging token Task into a coroutine result through the
 * private await extension.
 */
package com.selbelia.spring.data

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal object FcmDeviceTokenManager {
    suspend fun currentToken(context: Context): String? {
        // If initialization throws IllegalStateException, the failure is logged and becomes a null
        // token, so callers see "no token" rather than an exception.
        val app = try {
            FirebaseApp.initializeApp(context.applicationContext)
        } catch (exception: IllegalStateException) {
            Log.e(TAG, "Firebase initialization failed; FCM token registration is unavailable", exception)
            return null
        }
        // A null app means Firebase had no configuration to start from, which is also reported as
        // null.
        if (app == null) {
            Log.w(TAG, "Firebase is not configured; FCM token registration is unavailable")
            return null
        }
        // Errors from the token Task itself are not caught here; they propagate from await as
        // exceptions.
        return FirebaseMessaging.getInstance().token.await()
    }

    /**
     * Resumes the coroutine once the Task completes; a completion arriving after cancellation is
     * ignored because the continuation is no longer active.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
        addOnCompleteListener { task ->
            if (!continuation.isActive) return@addOnCompleteListener
            if (task.isSuccessful) {
                val value = task.result
                // A task that succeeds with a null result is resumed with an IOException instead
                // of null.
                if (value == null) {
                    continuation.resumeWithException(IOException("Firebase returned an empty FCM token"))
                } else {
                    continuation.resume(value)
                }
            } else {
                // If the failed task carries no exception of its own, a generic IOException is
                // used.
                continuation.resumeWithException(
                    task.exception ?: IOException("Could not retrieve the FCM token")
                )
            }
        }
    }

    private const val TAG = "FcmDeviceTokenManager"
}
