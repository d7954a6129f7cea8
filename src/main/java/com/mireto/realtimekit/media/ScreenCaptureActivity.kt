/*
 * Shows the system screen-capture consent screen. On approval, it stores the result intent in
 * MediaProjectionIntentHolder and starts ScreenCaptureService in the foreground. On refusal, it
 * reports null through the shared callback. It finishes after every result.
 */
package com.mireto.realtimekit.media

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import com.shepeliev.webrtckmp.MediaProjectionIntentHolder

internal class ScreenCaptureActivity : Activity() {

    private val mMediaProjectionManager by lazy {
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 100 is the request code passed in onCreate.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                data?.let {
                    MediaProjectionIntentHolder.setIntent(data)
                    startForegroundService(
                        ScreenCaptureService.getIntent(this, resultCode, it)
                    )
                }
            } else {
                screenShareCallback?.invoke(null)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

        finish()
    }

    override fun onDestroy() {
        // The callback lives in the companion, so clearing it here keeps it from outliving the
        // activity. ScreenCapture.start sets it again before each launch.
        screenShareCallback = null
        super.onDestroy()
    }

    companion object {
        internal var screenShareCallback: ((Intent?) -> Unit)? = null
    }
}
