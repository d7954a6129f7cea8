/*
 * Tracks one plugin's active state and the user who enabled it, and owns at most one web view,
 * stored under the "default" key, that shows the plugin's URL. activate and deactivate only check
 * permissions and then ask the host meeting, set by setHostMeeting, to act asynchronously. The
 * state itself changes only in enableLocal and disableLocal. Outgoing data is serialized on the
 * coroutine scope and submitted on the main thread. Incoming web view messages of the
 * custom-to-parent type go to handleCustomPluginEvent.
 */
package com.mireto.realtimekit.plugins

import android.webkit.WebView
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.platform.IRtkWebView
import com.mireto.realtimekit.platform.IRtkWebViewListener
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Represents an individual plugin with all of its state and metadata.
 */
class RtkPlugin(
    val id: String,
    val name: String,
    val icon: String,
    private val _url: String,
    val permissions: RtkClientPluginPermissions,
    private val selfId: () -> String,
    internal val webViewProvider: IRtkPlatformUtilsProvider,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val KEY_DEFAULT_WEBVIEW = "default"
        private const val EMPTY_PAGE_URL = "about:blank"
    }

    /**
     * Changed only by enableLocal and disableLocal. It gates getPluginView and sendData.
     */
    private var _active: Boolean = false
    private var _enabledBy: String? = null
    /**
     * The map is keyed, but every access here uses KEY_DEFAULT_WEBVIEW, so it holds zero or one
     * view.
     */
    internal val webViews = mutableMapOf<String, IRtkWebView>()

    @Deprecated("Renamed to icon", ReplaceWith("icon"), level = DeprecationLevel.ERROR)
    val picture = icon

    val isActive: Boolean get() = _active

    val enabledBy: String? get() = _enabledBy

    internal var hostMeeting: PluginHostMeeting? = null
        private set


    /**
     * Activate the plugin.
     */
    fun activate(): PluginError? {
        // On denial the host meeting is never contacted.
        if (!permissions.canActivate) {
            RtkLogger.error("RealtimeKitPlugin.activate::permission denied")
            return PluginError.PermissionDenied("User does not have permission to launch plugins. Please allow it in the user’s preset.")
        }

        // This is fire-and-forget: with no host meeting (before setHostMeeting or after clear)
        // nothing happens, yet null is still returned and isActive stays unchanged.
        scope.launch { hostMeeting?.activatePlugin(id, alertOthers = false) }

        return null
    }

    private val webViewListener = object : IRtkWebViewListener {
        override fun onWebViewMessage(message: JsonObject) {
            // toString on a JSON string primitive keeps its quotes, so they are trimmed before
            // comparing; "\"abc\"" becomes abc.
            val type = message["type"]?.toString()?.trim('"')
            if (type == LocalPluginEvent.CUSTOM_PLUGIN_EVENT_TO_PARENT.id.toString()) {
                // All other message types are ignored.
                scope.launch { handleCustomPluginEvent(this@RtkPlugin, message) }
            }
        }

        override fun onFileRequest() {}
    }

    fun deactivate(): PluginError? {
        // Deactivation is allowed if the preset permits it or if the local user is the one
        // recorded in _enabledBy, with selfId read at call time.
        if (permissions.canDeactivate || _enabledBy == selfId()) {
            scope.launch { hostMeeting?.deactivatePlugin(id) }
        } else {
            RtkLogger.error("RealtimeKitPlugin.deactivate::permission denied")
            return PluginError.PermissionDenied("User does not have permission to close plugins. Please allow it in the user’s preset.")
        }

        return null
    }

    /**
     * Returns the plugin view, creating it on first use while the plugin is active.
     */
    fun getPluginView(): WebView? {
        if (!isActive) {
            return null
        }

        // The view is built once and reused until disableLocal removes the entry. This creation
        // runs on the caller's thread, not via runOnMainThread.
        if (webViews[KEY_DEFAULT_WEBVIEW] == null) {
            val webView = webViewProvider.createWebView()
            RtkLogger.info("RealtimeKitPlugin::setPlugin::$name")
            webView.initializeWebView(this)
            // The listener is attached before the URL loads, so messages the page sends are routed
            // from the start.
            webView.setListener(webViewListener)
            webView.loadURL(_url)
            webViews[KEY_DEFAULT_WEBVIEW] = webView
        }

        return webViews[KEY_DEFAULT_WEBVIEW]?.webView
    }

    /**
     * Removes the plugin view for this plugin.
     */
    private fun removePluginView() {
        webViews.remove(KEY_DEFAULT_WEBVIEW)
    }

    /**
     * Uploads a file to the plugin.
     *
     * @param file The file to upload.
     */
    fun uploadFile(file: RtkPluginFile) {
        webViewProvider.platformUtils.runOnMainThread {
            // If no view exists yet, the upload is dropped.
            webViews[KEY_DEFAULT_WEBVIEW]?.uploadFile(file)
        }
    }


    /**
     * Sends data to this plugin.
     *
     * @param eventName Event name to use.
     * @param data Data to send.
     *
     * @return If an error was encountered during this operation, returns a `PluginError`
     */
    fun sendData(eventName: String, data: Any?): PluginError? {
        if (!isActive) {
            return PluginError.NotActive
        }
        scope.launch {
            // If serialization yields null, the event is dropped silently, although sendData has
            // already returned null.
            val jsonData = JsonUtils.serializeAny(data) ?: return@launch

            val event = buildJsonObject {
                put("type", LocalPluginEvent.SEND_DATA.id)
                put("uuid", "")
                putJsonObject("payload") {
                    put("eventName", eventName)
                    put("data", jsonData)
                }
            }

            webViewProvider.platformUtils.runOnMainThread {
                webViews[KEY_DEFAULT_WEBVIEW]?.submitEvent(event)
            }
        }
        return null
    }

    /**
     * Enable this plugin locally.
     */
    internal fun enableLocal(enabledBy: String) {
        _active = true
        _enabledBy = enabledBy
        webViewProvider.platformUtils.runOnMainThread {
            // This only reloads an existing view; otherwise the page loads when getPluginView
            // first creates it.
            webViews[KEY_DEFAULT_WEBVIEW]?.loadURL(_url)
        }
    }

    /**
     * Disable this plugin locally.
     */
    internal fun disableLocal() {
        _active = false
        _enabledBy = null
        webViewProvider.platformUtils.runOnMainThread {
            // The blank page stops the plugin content. The entry is then removed, so the next
            // activation builds a fresh view.
            webViews[KEY_DEFAULT_WEBVIEW]?.loadURL(EMPTY_PAGE_URL)
            webViews[KEY_DEFAULT_WEBVIEW]?.removeListener()
            removePluginView()
        }
    }


    internal fun setHostMeeting(hostMeeting: PluginHostMeeting) {
        this.hostMeeting = hostMeeting
    }

    internal fun clear() {
        // Afterwards, activate and deactivate pass their permission checks but reach no host
        // meeting.
        hostMeeting = null
    }
}
