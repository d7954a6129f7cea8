package io.github.jalviza.komuxer.flv.config

/**
 * Configuration of one FLV audio track, as announced in onMetaData.
 *
 * @property codecId FLV audio codec ID (SoundFormat), for example 10 for AAC
 * @property bitrate Bitrate in bits per second
 * @property sampleRate Sample rate in Hz
 * @property sampleSize Bits per sample, for example 16
 * @property isStereo Whether the track has two channels
 */
data class FLVAudioConfig(
    val codecId: Int,
    val bitrate: Int,
    val sampleRate: Int,
    val sampleSize: Int,
    val isStereo: Boolean
)
