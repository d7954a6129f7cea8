/*
 * Keeps a weak reference to the current Activity so that RealtimeKit setup can reach a live screen
 * without keeping that screen from being collected.
 */
package com.selbelia.spring.data

import android.app.Activity
import java.lang.ref.WeakReference

object LiveRealtimeKitActivityHolder {
    @Volatile
    private var activityReference: WeakReference<Activity> = WeakReference(null)

    fun attach(activity: Activity) {
        activityReference = WeakReference(activity)
    }

    fun detach(activity: Activity) {
        // Only the attached activity clears it, so a late detach from an older screen leaves a
        // newer one in place.
        if (activityReference.get() === activity) {
            activityReference.clear()
            activityReference = WeakReference(null)
        }
    }

    /**
     * Finishing or destroyed activities count as absent.
     */
    fun requireActivity(): Activity = activityReference.get()
        ?.takeIf { !it.isFinishing && !it.isDestroyed }
        ?: throw IllegalStateException(
            "RealtimeKit needs the active Spring screen to initialize an audio session. Reopen Spring and retry."
        )
}
