/*
 * Plugin store traffic over the meeting socket: JSON key/value updates for a named store.
 */
package com.mireto.realtimekit.plugins.socketservice

import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each store gets its own socket listener, kept by name so unsubscribeStore can remove the same
 * instance.
 */
class DefaultPluginsSocketHandler(private val socketService: SocketService, private val json: Json) {
    private val listeners = mutableMapOf<String, SocketServiceEventListener>()

    /**
     * The update is encoded as JSON text, then as UTF-8 bytes, and sent under the store-update
     * event id.
     */
    suspend fun sendStoreUpdate(update: JsonObject) {
        socketService.send(RoomSocketEvent.STORE_UPDATE.id, json.encodeToString(JsonObject.serializer(), update).encodeToByteArray())
    }

    /** Calls onUpdate with each update pushed for the named store. */
    fun subscribeStore(storeName: String, onUpdate: (JsonObject) -> Unit) {
        // Every subscribed store listens to the same event id and filters on the payload's store
        // field.
        val listener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                // A null payload is ignored; a payload that is not a JSON object throws from
                // jsonObject.
                val update = payload?.let { json.parseToJsonElement(it.decodeToString()).jsonObject } ?: return
                // Only updates whose store field matches this name reach onUpdate; updates without
                // that field are skipped.
                if (update["store"]?.jsonPrimitive?.content == storeName) onUpdate(update)
            }
        }
        listeners[storeName] = listener
        socketService.subscribe(RoomSocketEvent.STORE_UPDATE.id, listener)
    }

    fun unsubscribeStore(storeName: String) {
        // Does nothing for a name that was never subscribed.
        listeners.remove(storeName)?.let { socketService.unsubscribe(RoomSocketEvent.STORE_UPDATE.id, it) }
    }
}
