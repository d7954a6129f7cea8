/*
 * Starts and stops Android screen sharing. start registers the result callback on
 * ScreenCaptureActivity and ScreenCaptureService and then launches the consent activity. stop
 * halts the service and then calls back.
 */
package com.mireto.realtimekit.media

import android.content.Intent
import realtimekit.org.webrtc.ApplicationContextProvider

class ScreenCapture {

    fun start(onResult: (Any?) -> Unit) {
        val context = ApplicationContextProvider.getApplicationContext()
        val intent = Intent(context, ScreenCaptureActivity::class.java).apply {
            // The activity is started from the application context rather than from an activity,
            // so it needs a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ScreenCaptureActivity.screenShareCallback = onResult
        ScreenCaptureService.setScreenShareCallback(onResult)
        context.startActivity(intent)
    }

    fun stop(callback: () -> Unit) {
        val context = ApplicationContextProvider.getApplicationContext()
        context.stopService(
            Intent(
                context,
                ScreenCaptureService::class.java
            )
        )
        callback()
    }

    fun markScreenShareToStopAutomatically() {
        stop {}
    }
}
