// Stands in for the webrtc-kmp media library (tracks, peer connections, data channels, factory setup): local only, no network media.
package com.shepeliev.webrtckmp

import android.content.Intent
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.Logging
import realtimekit.org.webrtc.VideoProcessor
import realtimekit.org.webrtc.audio.JavaAudioDeviceModule

interface MediaStreamTrack {
    val id: String
    var enabled: Boolean
}

interface VideoTrack : MediaStreamTrack

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val candidate: String)

class RtcConfiguration(val iceServers: List<String> = emptyList())

fun interface VideoProcessorFactory {
    fun createVideoProcessor(): VideoProcessor
}

enum class DataChannelState { Connecting, Open, Closing, Closed }

/** Bytes sent on one end arrive at the connected end a moment later, as over a network; until then they count as buffered. */
class DataChannel(val label: String) {
    var readyState: DataChannelState = DataChannelState.Connecting
        private set
    private val buffered = AtomicLong()
    val bufferedAmount: Long
        get() = buffered.get()
    var onMessage: ((ByteArray) -> Unit)? = null
    private var remote: DataChannel? = null

    fun connect(other: DataChannel) {
        remote = other
        other.remote = this
        readyState = DataChannelState.Open
        other.readyState = DataChannelState.Open
    }

    fun send(data: ByteArray): Boolean {
        val target = remote ?: return false
        if (readyState != DataChannelState.Open) return false
        buffered.addAndGet(data.size.toLong())
        network.schedule({
            buffered.addAndGet(-data.size.toLong())
            target.onMessage?.invoke(data)
        }, 5, TimeUnit.MILLISECONDS)
        return true
    }

    fun close() {
        // Only this end becomes Closed, straight from Open with no Closing step, while the
        // connected end stays Open; in WebRTC, closing a data channel closes it at both ends.
        readyState = DataChannelState.Closed
    }

    private companion object {
        val network = Executors.newSingleThreadScheduledExecutor { Thread(it, "datachannel").apply { isDaemon = true } }
    }
}

/** Offers a loopback host candidate, a server-reflexive one per STUN server and a relayed one per TURN server. */
class PeerConnection(val configuration: RtcConfiguration) {
    private val channels = mutableListOf<DataChannel>()
    private var closed = false

    fun createDataChannel(label: String): DataChannel = DataChannel(label).also { channels.add(it) }

    fun gatherIceCandidates(): List<IceCandidate> {
        if (closed) return emptyList()
        val host = IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")
        // Candidates are built from the configured URLs without contacting any server, unlike real
        // ICE, where a STUN server reports the public address and a TURN server allocates the
        // relay address; here the server-reflexive candidate keeps the loopback address and the
        // relayed one uses the server's host name.
        return listOf(host) + configuration.iceServers.mapIndexedNotNull { index, url ->
            val server = url.substringAfter(':').substringBefore('?').substringBeforeLast(':')
            when (url.substringBefore(':')) {
                "stun" -> IceCandidate("0", 0, "candidate:${index + 2} 1 udp 1686052607 127.0.0.1 50001 typ srflx raddr 127.0.0.1 rport 50000")
                "turn" -> IceCandidate("0", 0, "candidate:${index + 2} 1 udp 41885439 $server 50002 typ relay raddr 127.0.0.1 rport 50000")
                else -> null
            }
        }
    }

    suspend fun getStats(): Map<String, Any> = mapOf("dataChannels" to channels.size)

    fun close() {
        closed = true
        channels.forEach { it.close() }
    }
}

object WebRtc {
    class InitializationOptionsBuilder {
        var logger: Logging.Loggable? = null
            private set

        fun setInjectableLogger(logger: Logging.Loggable, severity: Logging.Severity): InitializationOptionsBuilder {
            this.logger = logger
            return this
        }
    }

    class PeerConnectionFactoryBuilder(val eglBase: EglBase?, val options: InitializationOptionsBuilder) {
        var audioDeviceModule: JavaAudioDeviceModule? = null
            private set

        fun setAudioDeviceModule(module: JavaAudioDeviceModule): PeerConnectionFactoryBuilder {
            audioDeviceModule = module
            return this
        }
    }

    var factoryBuilder: PeerConnectionFactoryBuilder? = null
        private set
    var videoProcessorFactory: VideoProcessorFactory? = null
        private set

    fun createInitializationOptionsBuilder() = InitializationOptionsBuilder()

    fun createPeerConnectionFactoryBuilder(eglBase: EglBase?, options: InitializationOptionsBuilder) =
        PeerConnectionFactoryBuilder(eglBase, options)

    fun configure(videoProcessorFactory: VideoProcessorFactory?, unused: Any?, builder: PeerConnectionFactoryBuilder) {
        this.videoProcessorFactory = videoProcessorFactory
        factoryBuilder = builder
    }
}

object MediaProjectionIntentHolder {
    var intent: Intent? = null
        private set

    fun setIntent(intent: Intent) {
        this.intent = intent
    }
}
