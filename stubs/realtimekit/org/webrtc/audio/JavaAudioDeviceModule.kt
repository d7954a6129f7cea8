// Stands in for the renamed org.webrtc audio device module: keeps its settings and hands recorded samples to the callback.
package realtimekit.org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor(
    val useHardwareAcousticEchoCanceler: Boolean,
    val useHardwareNoiseSuppressor: Boolean,
    val samplesReadyCallback: SamplesReadyCallback?,
    val audioSource: Int,
) {
    class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    /** Delivers one buffer of recorded PCM to the callback, as the recording thread would. */
    fun deliverRecordedSamples(data: ByteArray) {
        samplesReadyCallback?.onWebRtcAudioRecordSamplesReady(AudioSamples(2, 1, 48000, data))
    }

    class Builder(private val context: Context) {
        private var aec = false
        private var ns = false
        private var callback: SamplesReadyCallback? = null
        private var source = 0

        fun setUseHardwareAcousticEchoCanceler(enabled: Boolean) = apply { aec = enabled }
        fun setUseHardwareNoiseSuppressor(enabled: Boolean) = apply { ns = enabled }
        fun setSamplesReadyCallback(callback: SamplesReadyCallback) = apply { this.callback = callback }
        fun setAudioSource(source: Int) = apply { this.source = source }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(aec, ns, callback, source)
    }

    companion object {
        fun builder(context: Context) = Builder(context)
    }
}
