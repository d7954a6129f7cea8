/*
 * Voice activity: a detector over audio samples and the providers that feed it.
 */
package com.mireto.realtimekit.media.sfu.audio.activity

import realtimekit.org.webrtc.audio.JavaAudioDeviceModule
import kotlin.math.sqrt

interface VoiceActivityDetector {
    fun isSpeaking(samples: ShortArray): Boolean
}

interface AudioSamplesProvider {
    fun latestSamples(): ShortArray
}

/**
 * Speech is judged by root mean square: samples all at plus or minus 1000 give 1000, above the
 * default 500, so speaking, and an empty array is never speaking.
 */
class AndroidVoiceActivityDetector(private val threshold: Double = 500.0) : VoiceActivityDetector {
    override fun isSpeaking(samples: ShortArray): Boolean {
        if (samples.isEmpty()) return false
        // Squares are summed as Double, so even a full buffer of 32767 values cannot overflow.
        val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
        return rms > threshold
    }
}

class AndroidAudioSamplesProvider : AudioSamplesProvider {
    override fun latestSamples(): ShortArray = AudioRecordSamplesDispatcher.latest
}

object AudioRecordSamplesDispatcher : JavaAudioDeviceModule.SamplesReadyCallback {
    /**
     * Volatile, and each callback swaps in a new array rather than filling the old one, so readers
     * on other threads see a whole buffer.
     */
    @Volatile
    internal var latest: ShortArray = ShortArray(0)

    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
        val bytes = samples.data
        // Reads little-endian 16-bit PCM: the low byte is masked to stop sign extension and the
        // high byte keeps the sign, so bytes 0x34, 0x12 give 0x1234; an odd last byte is dropped.
        latest = ShortArray(bytes.size / 2) { i ->
            ((bytes[2 * i + 1].toInt() shl 8) or (bytes[2 * i].toInt() and 0xff)).toShort()
        }
    }
}
