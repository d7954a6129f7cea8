// Stands in for the SDK's renamed copy of the org.webrtc library (context holder, EGL, logging, video processing).
package realtimekit.org.webrtc

import android.content.Context

object ApplicationContextProvider {
    private var context: Context? = null

    fun setApplicationContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun getApplicationContext(): Context = checkNotNull(context) { "no application context set" }
}

class EglBase

object Logging {
    enum class Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    interface Loggable {
        fun onLogMessage(message: String, severity: Severity, tag: String)
    }
}

interface VideoProcessor
