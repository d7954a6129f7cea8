/*
 * Replicated key/value stores shared by the peers of a meeting; values travel as JSON.
 */
package com.mireto.realtimekit.store

import com.mireto.realtimekit.plugins.socketservice.DefaultPluginsSocketHandler
import com.mireto.realtimekit.utils.JsonUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hands out one RtkStore per name. Each store's remote updates arrive through the plugins socket
 * handler.
 */
class RtkStoreManager(
    private val socketHandler: DefaultPluginsSocketHandler,
    private val scope: CoroutineScope,
    private val peerId: () -> String,
    private val meetingId: String,
) {
    private val stores = ConcurrentHashMap<String, RtkStore>()

    /**
     * A repeat call with the same name returns the existing store and does not subscribe again.
     */
    fun createReserved(name: String): RtkStore = stores.getOrPut(name) {
        RtkStore(name, socketHandler, peerId).also { store ->
            socketHandler.subscribeStore(name) { update ->
                val key = update["key"]?.jsonPrimitive?.content ?: return@subscribeStore
                // A missing value and a JSON null both become null, which removes the key in
                // applyLocal.
                val value = update["value"]?.let { JsonUtils.deserialize(it) }
                // Updates from other peers always notify subscribers.
                store.applyRemote(key, value)
            }
        }
    }
}

class RtkStore internal constructor(
    val name: String,
    private val socketHandler: DefaultPluginsSocketHandler,
    private val peerId: () -> String,
) {
    /**
     * ConcurrentHashMap cannot hold null, so a key with a null value is removed rather than
     * stored.
     */
    private val values = ConcurrentHashMap<String, Any?>()
    /**
     * Listeners under "*" hear every key of this store.
     */
    private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<(Any?) -> Unit>>()

    fun subscribe(key: String, listener: (Any?) -> Unit) {
        // Unlike the socket service, adding the same listener twice stores it twice, and it is
        // then called twice per change.
        subscribers.getOrPut(key) { CopyOnWriteArrayList() }.add(listener)
    }

    fun unsubscribe(key: String, listener: (Any?) -> Unit) {
        subscribers[key]?.remove(listener)
    }

    /**
     * Returns a copy, so later changes to the store do not show up in it.
     */
    fun getAll(): Map<String, Any?> = values.toMap()

    /** Stores the value locally and, when sync is set, sends it to the other peers; returns an error text or null. */
    suspend fun set(key: String, value: Any?, sync: Boolean, emit: Boolean): Any? {
        // The local value is set before sending, so it stays even when the send fails. Only the
        // returned text reports the failure.
        applyLocal(key, value, emit)
        if (!sync) return null
        return try {
            socketHandler.sendStoreUpdate(
                buildJsonObject {
                    put("store", JsonPrimitive(name))
                    put("key", JsonPrimitive(key))
                    // A value that JsonUtils cannot serialise is sent as JSON null, and receiving
                    // peers then remove the key.
                    put("value", JsonUtils.serializeAny(value) ?: JsonNull)
                    put("peerId", JsonPrimitive(peerId()))
                },
            )
            null
        } catch (e: Exception) {
            e.message ?: "store update failed"
        }
    }

    internal fun applyRemote(key: String, value: Any?) = applyLocal(key, value, true)

    private fun applyLocal(key: String, value: Any?, emit: Boolean) {
        if (value == null) values.remove(key) else values[key] = value
        if (!emit) return
        // Key listeners get the bare value, while "*" listeners get a one-entry map. For example,
        // set("a", 1) gives 1 to "a" listeners and {a=1} to "*" listeners.
        subscribers[key]?.forEach { it(value) }
        subscribers["*"]?.forEach { it(mapOf(key to value)) }
    }
}
