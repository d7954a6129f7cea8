/*
 * What the SDK asks of its SFU client: self mute/unmute, transports and consumers; and the
 * priority list of peers the SFU selected for the grid.
 */
package com.mireto.realtimekit.media.sfu

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

interface IRtkSfuUtils {
    suspend fun muteSelfAudio(): Boolean
    suspend fun unmuteSelfAudio(): Boolean
    suspend fun muteSelfVideo(): Boolean
    suspend fun unmuteSelfVideo(): Boolean
    suspend fun connectTransports()
    suspend fun destroyTransports()
    suspend fun consumePeers(peerIds: List<String>)
    suspend fun closeConsumer(peerId: String)
}

interface IRtkSfu {
    suspend fun init()
}

/** Positive priorities are selected peers in order; negative ones are compulsory. */
internal class RtkSelectedPeers {
    private val priorities = ConcurrentHashMap<String, Int>()
    internal val activeSpeaker = MutableStateFlow<String?>(null)

    val activeSpeakerId: Flow<String?>
        get() = activeSpeaker

    fun add(peerId: String, priority: Int) {
        priorities[peerId] = priority
    }

    val peers: List<String>
        get() = priorities.entries.filter { it.value > 0 }.sortedBy { it.value }.map { it.key }

    val compulsoryPeers: List<String>
        get() = priorities.entries.filter { it.value < 0 }.sortedByDescending { it.value }.map { it.key }
}
