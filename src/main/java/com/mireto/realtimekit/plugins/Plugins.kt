/*
 * Plugin configuration, the public plugins object and its listener, and what a plugin needs from
 * the meeting that hosts it.
 */
package com.mireto.realtimekit.plugins

import kotlinx.serialization.json.JsonObject

/**
 * A client-side plugin: where to load it from and whether this participant may turn it on or off.
 */
data class RtkClientPluginConfig(
    val id: String,
    val name: String,
    val icon: String,
    val url: String,
    val permissions: RtkClientPluginPermissions,
)

data class RtkClientPluginPermissions(val canActivate: Boolean, val canDeactivate: Boolean)

/**
 * Public plugin lists, read from the controller at each access.
 */
class RtkPlugins(internal val pluginsController: ClientPluginsController) {
    val all: List<RtkPlugin>
        get() = pluginsController.allPlugins
    val active: List<RtkPlugin>
        get() = pluginsController.activePlugins

    /**
     * Delegates to the controller's onCleared.
     */
    fun clear() {
        pluginsController.onCleared()
    }
}

/**
 * Empty defaults let listeners override only the plugin events they need.
 */
interface RtkPluginsEventListener {
    fun onPluginActivated(plugin: RtkPlugin) {}
    fun onPluginDeactivated(plugin: RtkPlugin) {}
    fun onPluginMessage(plugin: RtkPlugin, eventName: String, data: Any?) {}
}

/**
 * What a plugin can ask of the meeting hosting it: activation, deactivation and passing messages
 * on.
 */
interface PluginHostMeeting {
    suspend fun activatePlugin(pluginId: String, alertOthers: Boolean)
    suspend fun deactivatePlugin(pluginId: String)
    suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage)
}

sealed class PluginError {
    class PermissionDenied(val message: String) : PluginError()
    object NotActive : PluginError()
}

/**
 * Fixed numeric ids for events a plugin raises locally.
 */
enum class LocalPluginEvent(val id: Int) {
    CUSTOM_PLUGIN_EVENT_TO_PARENT(11),
    SEND_DATA(12),
}

data class PluginMessage(val message: JsonObject)

data class RtkPluginFile(val name: String, val content: ByteArray, val mimeType: String?)

/**
 * A plugin with no host meeting drops the message silently; otherwise the raw JSON is wrapped and
 * handed to the host with the plugin's id.
 */
internal suspend fun handleCustomPluginEvent(plugin: RtkPlugin, message: JsonObject) {
    plugin.hostMeeting?.onPluginMessage(plugin.id, PluginMessage(message))
}
