/*
 * Keeps the set of active client plugins for one meeting in step with a shared replicated store,
 * and relays plugin messages to listeners. After the room is joined, it opens the reserved plugins
 * store and subscribes to it with a wildcard listener; each store entry maps a plugin id to its
 * data, or to null when the plugin is off. Local activate and deactivate calls check permissions,
 * write the store, then change local state at once. Every change updates the active-plugin map,
 * emits an activated or deactivated event and pushes the full active list to the notifier.
 * onCleared undoes the subscription and resets every plugin.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.store.RtkStore
import com.mireto.realtimekit.store.RtkStoreManager
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hosts RTK Client Plugins for one meeting.
 *
 * - Listens for plugin state updates via the replicated store
 *   (RtkStoreManager).
 * - Decides which plugins should be enabled/disabled, filtered by
 *   per-plugin activation permissions (`canActivate` / `canDeactivate`).
 * - Receives plugin messages via [onPluginMessage] and forwards them
 *   to the registered listeners.
 */
class ClientPluginsController(
    plugins: List<RtkPlugin>,
    private val storeManager: RtkStoreManager,
    private val flutterNotifier: IEventController,
    private val selfId: () -> String,
    internalEventsEmitter: EventEmitter<InternalEvents>,
) : EventEmitter<RtkPluginsEventListener>(), PluginHostMeeting, InternalEvents {

    /**
     * Stays null until onRoomJoined succeeds. While it is null, the safe call in activatePlugin
     * and deactivatePlugin yields null, so no error is reported and only the local state changes.
     */
    private var pluginsStore: RtkStore? = null
    /**
     * The exact function instance is kept because onCleared must pass the same object to
     * unsubscribe.
     */
    private var wildcardListener: ((Any?) -> Unit)? = null

    /**
     * Every known plugin, keyed by id and fixed at construction; the store can only enable ids
     * found here.
     */
    private val _allPlugins: MutableMap<String, RtkPlugin> = mutableMapOf()
    /**
     * Always a subset of _allPlugins; a key is present exactly while that plugin is enabled
     * locally.
     */
    private val _activePlugins: MutableMap<String, RtkPlugin> = mutableMapOf()

    /**
     * Both getters return a fresh list copy on each read, so callers never hold a live view of the
     * maps.
     */
    val allPlugins: List<RtkPlugin>
        get() = _allPlugins.values.toList()

    val activePlugins: List<RtkPlugin>
        get() = _activePlugins.values.toList()

    init {
        // If two plugins share an id, the later one replaces the earlier in the map, but both
        // still get this controller as host.
        for (p in plugins) {
            _allPlugins[p.id] = p
            p.setHostMeeting(this)
        }
        // Register as an internal-events observer so we receive
        // `onRoomJoined` and can subscribe to the `__rtk_plugins__`
        // replicated store.
        internalEventsEmitter.addListener(this)
    }

    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus,
    ) {
        try {
            val store = storeManager.createReserved(PLUGINS_STORE_NAME)
            pluginsStore = store
            val listener: (Any?) -> Unit = { value -> handleStoreUpdate(value) }
            wildcardListener = listener
            store.subscribe("*", listener)
            // Process the entries already present in the store.
            for ((key, value) in store.getAll()) {
                // Each existing entry is wrapped in a one-entry map so it has the same shape as a
                // wildcard update.
                handleStoreUpdate(mapOf(key to value))
            }
        } catch (e: Exception) {
            RtkLogger.error("ClientPluginsController::onRoomJoined::failure", e)
        }
    }

    override suspend fun activatePlugin(pluginId: String, staggered: Boolean) {
        // Unknown ids are ignored without logging.
        val plugin = _allPlugins[pluginId] ?: return
        if (!plugin.permissions.canActivate) {
            RtkLogger.error(
                "ClientPluginsController::activate::permission denied for $pluginId",
            )
            return
        }
        val pluginData: Map<String, Any?> = mapOf(
            KEY_NAME to plugin.name,
            KEY_ICON to plugin.icon,
            KEY_ID to pluginId,
            KEY_ENABLED_BY to selfId(),
        )
        // A non-null result from set means the write failed; in that case the plugin is not
        // enabled locally.
        val err = pluginsStore?.set(pluginId, pluginData, true, false)
        if (err != null) {
            RtkLogger.error(
                "ClientPluginsController::activate::store write failed: $err",
            )
            return
        }
        // Activate locally right away instead of waiting for the store update.
        enablePluginLocallyAndNotify(pluginId, selfId())
    }

    override suspend fun deactivatePlugin(pluginId: String) {
        // Only active plugins can be deactivated. Deactivation is allowed if canDeactivate is true
        // or this user enabled the plugin; for example, canDeactivate false with enabledBy equal
        // to selfId() still passes.
        val plugin = _activePlugins[pluginId] ?: return
        if (!plugin.permissions.canDeactivate && plugin.enabledBy != selfId()) {
            RtkLogger.error(
                "ClientPluginsController::deactivate::permission denied for $pluginId",
            )
            return
        }
        // Writing null clears the entry; the echoed null update reaches
        // disablePluginLocallyAndNotify, which returns early because the id is already gone.
        val err = pluginsStore?.set(pluginId, null, true, false)
        if (err != null) {
            RtkLogger.error(
                "ClientPluginsController::deactivate::store write failed: $err",
            )
            return
        }
        // Deactivate locally right away instead of waiting for the store update.
        disablePluginLocallyAndNotify(pluginId)
    }

    override suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage) {
        val plugin = _activePlugins[pluginId]
        if (plugin == null) {
            RtkLogger.debug(
                "ClientPluginsController::onPluginMessage::plugin $pluginId not active",
            )
            return
        }
        // A payload that is missing or is not a JSON object stops delivery without raising an
        // error.
        val payload = pluginMessage.message["payload"] as? JsonObject
        if (payload == null) {
            RtkLogger.debug(
                "ClientPluginsController::onPluginMessage::missing/invalid payload",
            )
            return
        }
        sendCustomPluginEventToParent(plugin, payload)
    }

    private fun handleStoreUpdate(value: Any?) {
        // A null value turns the plugin off. A map value turns it on only if it holds a String
        // enabledBy. Entries that are not Strings or maps are skipped one by one.
        val map = value as? Map<*, *> ?: return
        map.forEach { (key, pluginData) ->
            val pluginId = key as? String ?: return@forEach
            if (pluginData == null) {
                disablePluginLocallyAndNotify(pluginId)
                return@forEach
            }
            val data = pluginData as? Map<*, *> ?: return@forEach
            val enabledBy = data[KEY_ENABLED_BY] as? String ?: return@forEach
            enablePluginLocallyAndNotify(pluginId, enabledBy)
        }
    }

    private fun enablePluginLocallyAndNotify(pluginId: String, enabledBy: String) {
        val plugin = _allPlugins[pluginId] ?: return
        // This check makes enabling idempotent; a repeat update with a different enabledBy does
        // not replace the first one.
        if (_activePlugins.containsKey(pluginId)) return
        plugin.enableLocal(enabledBy)
        _activePlugins[plugin.id] = plugin
        emitEvent { listener -> listener.onPluginActivated(plugin) }
        // The notifier always gets the whole active list, not just the plugin that changed.
        flutterNotifier.triggerEvent(RtkEventType.OnPluginsUpdates(activePlugins))
    }

    private fun disablePluginLocallyAndNotify(pluginId: String) {
        val plugin = _activePlugins[pluginId] ?: return
        plugin.disableLocal()
        _activePlugins.remove(plugin.id)
        emitEvent { listener -> listener.onPluginDeactivated(plugin) }
        flutterNotifier.triggerEvent(RtkEventType.OnPluginsUpdates(activePlugins))
    }

    private fun sendCustomPluginEventToParent(plugin: RtkPlugin, eventPayload: JsonObject) {
        // A missing eventName ends the call after an info log, and no event is emitted.
        val eventName = eventPayload["eventName"]?.jsonPrimitive?.content
            ?: run {
                RtkLogger.info(
                    "ClientPluginsController::sendCustomPluginEventToParent::eventName is null",
                )
                return
            }
        val rawData = eventPayload["data"]
        // A missing data field still emits the event with a null message. Data that fails to
        // deserialize emits nothing.
        if (rawData == null) {
            emitEvent { listener -> listener.onPluginMessage(plugin, eventName, null) }
            return
        }
        val message = try {
            JsonUtils.deserialize(rawData)
        } catch (e: Exception) {
            RtkLogger.error(
                "ClientPluginsController::sendCustomPluginEventToParent::error",
                e,
            )
            return
        }
        emitEvent { listener -> listener.onPluginMessage(plugin, eventName, message) }
    }

    /** Unsubscribes from the plugins store and resets all plugins. */
    internal fun onCleared() {
        val listener = wildcardListener
        if (listener != null) {
            pluginsStore?.unsubscribe("*", listener)
        }
        wildcardListener = null
        pluginsStore = null
        // Every registered plugin is disabled and cleared, including ones that were never active,
        // and none is left active.
        for (p in _allPlugins.values) {
            p.disableLocal()
            p.clear()
        }
        _activePlugins.clear()
    }

    private companion object {
        /**
         * The name of the reserved store that all participants share; the keys below form each
         * entry's value map.
         */
        const val PLUGINS_STORE_NAME = "__rtk_plugins__"
        const val KEY_NAME = "name"
        const val KEY_ICON = "icon"
        const val KEY_ID = "id"
        const val KEY_ENABLED_BY = "enabledBy"
    }
}
