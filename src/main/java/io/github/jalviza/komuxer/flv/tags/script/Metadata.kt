package io.github.jalviza.komuxer.flv.tags.script

import io.github.jalviza.komuxer.amf.elements.AmfElement
import io.github.jalviza.komuxer.amf.elements.containers.AmfEcmaArray
import io.github.jalviza.komuxer.amf.elements.primitives.AmfBoolean
import io.github.jalviza.komuxer.amf.elements.primitives.AmfNumber
import io.github.jalviza.komuxer.flv.config.FLVAudioConfig
import io.github.jalviza.komuxer.flv.config.FLVVideoConfig
import kotlin.math.roundToInt

/**
 * The FLV onMetaData script object, holding the audio and video track configurations by track ID.
 *
 * The track with ID [DEFAULT_TRACK_ID] is written with the classic onMetaData keys (audiocodecid,
 * width, framerate ...). Every other track goes into `audioTrackIdInfoMap` or
 * `videoTrackIdInfoMap` (Enhanced RTMP multitrack), keyed by its ID as a string, with the same keys.
 * Data rates are in kilobits per second in onMetaData and in bits per second in the configs.
 *
 * Build it with the top-level `Metadata(...)` functions. The constructor takes video first so that it
 * does not clash with the top-level `Metadata(audioConfigs, videoConfigs)`.
 *
 * @property videoConfigs Video track configurations, by track ID
 * @property audioConfigs Audio track configurations, by track ID
 */
class Metadata private constructor(
    val videoConfigs: Map<Int, FLVVideoConfig>,
    val audioConfigs: Map<Int, FLVAudioConfig>
) {

    /**
     * Encodes this metadata as the AMF ECMA array that an onMetaData script tag carries.
     */
    fun encode(): AmfEcmaArray {
        val properties = linkedMapOf<String, AmfElement>()
        audioConfigs[DEFAULT_TRACK_ID]?.let { properties += it.toProperties() }
        videoConfigs[DEFAULT_TRACK_ID]?.let { properties += it.toProperties() }
        trackIdInfoMap(audioConfigs) { it.toProperties() }?.let { properties[AUDIO_TRACK_ID_INFO_MAP] = it }
        trackIdInfoMap(videoConfigs) { it.toProperties() }?.let { properties[VIDEO_TRACK_ID_INFO_MAP] = it }
        return AmfEcmaArray(properties)
    }

    companion object {
        /** The ID of the track written with the classic, single-track onMetaData keys. */
        const val DEFAULT_TRACK_ID = 0

        private const val AUDIO_TRACK_ID_INFO_MAP = "audioTrackIdInfoMap"
        private const val VIDEO_TRACK_ID_INFO_MAP = "videoTrackIdInfoMap"

        /**
         * Decodes metadata from the ECMA array of an onMetaData script tag. A track is present when its
         * codec ID key is.
         */
        fun decode(array: AmfEcmaArray): Metadata {
            val audioConfigs = linkedMapOf<Int, FLVAudioConfig>()
            val videoConfigs = linkedMapOf<Int, FLVVideoConfig>()
            audioConfigOf(array)?.let { audioConfigs[DEFAULT_TRACK_ID] = it }
            videoConfigOf(array)?.let { videoConfigs[DEFAULT_TRACK_ID] = it }
            (array[AUDIO_TRACK_ID_INFO_MAP] as? AmfEcmaArray)?.properties?.forEach { (id, info) ->
                audioConfigOf(info as AmfEcmaArray)?.let { audioConfigs[id.toInt()] = it }
            }
            (array[VIDEO_TRACK_ID_INFO_MAP] as? AmfEcmaArray)?.properties?.forEach { (id, info) ->
                videoConfigOf(info as AmfEcmaArray)?.let { videoConfigs[id.toInt()] = it }
            }
            return Metadata(videoConfigs, audioConfigs)
        }

        /**
         * Builds metadata from audio and video configurations keyed by track ID.
         */
        fun fromConfigs(
            audioConfigs: Map<Int, FLVAudioConfig>,
            videoConfigs: Map<Int, FLVVideoConfig>
        ): Metadata = Metadata(videoConfigs.toMap(), audioConfigs.toMap())

        /**
         * Builds metadata from one audio and one video configuration, each on [DEFAULT_TRACK_ID]; a null
         * configuration leaves that kind of track out.
         */
        fun fromConfigs(audioConfig: FLVAudioConfig?, videoConfig: FLVVideoConfig?): Metadata =
            fromConfigs(
                audioConfig?.let { mapOf(DEFAULT_TRACK_ID to it) } ?: emptyMap(),
                videoConfig?.let { mapOf(DEFAULT_TRACK_ID to it) } ?: emptyMap()
            )

        private fun <T> trackIdInfoMap(configs: Map<Int, T>, toProperties: (T) -> Map<String, AmfElement>) =
            configs.filterKeys { it != DEFAULT_TRACK_ID }
                .takeIf { it.isNotEmpty() }
                ?.map { (id, config) -> id.toString() to AmfEcmaArray(toProperties(config)) }
                ?.toMap()
                ?.let { AmfEcmaArray(it) }

        private fun FLVAudioConfig.toProperties(): Map<String, AmfElement> = linkedMapOf(
            "audiocodecid" to AmfNumber(codecId.toDouble()),
            "audiodatarate" to AmfNumber(bitrate / 1000.0),
            "audiosamplerate" to AmfNumber(sampleRate.toDouble()),
            "audiosamplesize" to AmfNumber(sampleSize.toDouble()),
            "stereo" to AmfBoolean(isStereo)
        )

        private fun FLVVideoConfig.toProperties(): Map<String, AmfElement> = linkedMapOf(
            "videocodecid" to AmfNumber(codecId.toDouble()),
            "videodatarate" to AmfNumber(bitrate / 1000.0),
            "width" to AmfNumber(width.toDouble()),
            "height" to AmfNumber(height.toDouble()),
            "framerate" to AmfNumber(frameRate)
        )

        private fun audioConfigOf(array: AmfEcmaArray): FLVAudioConfig? {
            if (array["audiocodecid"] == null) return null
            return FLVAudioConfig(
                codecId = array.number("audiocodecid").toInt(),
                bitrate = (array.number("audiodatarate") * 1000).roundToInt(),
                sampleRate = array.number("audiosamplerate").toInt(),
                sampleSize = array.number("audiosamplesize").toInt(),
                isStereo = (array["stereo"] as? AmfBoolean)?.value ?: false
            )
        }

        private fun videoConfigOf(array: AmfEcmaArray): FLVVideoConfig? {
            if (array["videocodecid"] == null) return null
            return FLVVideoConfig(
                codecId = array.number("videocodecid").toInt(),
                bitrate = (array.number("videodatarate") * 1000).roundToInt(),
                width = array.number("width").toInt(),
                height = array.number("height").toInt(),
                frameRate = array.number("framerate")
            )
        }

        private fun AmfEcmaArray.number(key: String): Double = (this[key] as? AmfNumber)?.value ?: 0.0
    }
}
