// Stand-in for the microphone, the audio encoder and the echo media server's RTMP/SRT ingest connection of a host's Live.
package com.selbelia.spring.stubs.media

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Connects to the ingest host and port over TCP and announces the stream key; isMuted is the
 * microphone's state. A closed or failed socket reads as disconnected, so the caller's reconnect
 * loop can call connect again.
 */
class LiveAudioIngestPublisher(
    private val host: String,
    private val port: Int,
    private val streamKey: String,
) {
    private var socket: Socket? = null

    @Volatile
    var isMuted: Boolean = false

    val isConnected: Boolean
        get() = socket?.let { it.isConnected && !it.isClosed } == true

    fun connect() {
        close()
        require(host.isNotBlank()) { "Live ingest host is missing" }
        val newSocket = Socket()
        newSocket.connect(InetSocketAddress(host, port), 5_000)
        newSocket.getOutputStream().apply {
            write("$streamKey\n".toByteArray())
            flush()
        }
        socket = newSocket
    }

    fun close() {
        socket?.runCatching { close() }
        socket = null
    }
}
