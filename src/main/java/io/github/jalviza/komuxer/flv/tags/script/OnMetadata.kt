package io.github.jalviza.komuxer.flv.tags.script

import io.github.jalviza.komuxer.amf.elements.AmfElement
import io.github.jalviza.komuxer.amf.elements.containers.AmfEcmaArray
import io.github.jalviza.komuxer.flv.config.FLVAudioConfig
import io.github.jalviza.komuxer.flv.config.FLVVideoConfig

/**
 * Creates a [Metadata] instance from the given AMF element.
 *
 * The element must be an AMF ECMA array containing the metadata properties.
 *
 * @param value AMF element containing the metadata array to be decoded
 */
public fun Metadata(value: AmfElement): Metadata = Metadata.decode(value as AmfEcmaArray)

/**
 * Creates a [Metadata] instance with the given audio and video configuration maps.
 *
 * @param audioConfigs map of audio track IDs to their corresponding configurations
 * @param videoConfigs map of video track IDs to their corresponding configurations
 */
public fun Metadata(
    audioConfigs: Map<Int, FLVAudioConfig>,
    videoConfigs: Map<Int, FLVVideoConfig>
): Metadata = Metadata.fromConfigs(audioConfigs, videoConfigs)

/**
 * Creates a [Metadata] instance with the given audio and video configurations.
 *
 * This allows creating [Metadata] from single audio and video configuration objects
 * instead of using track IDs and configuration maps.
 *
 * @param audioConfig the audio configuration to be used in the metadata, or null
 * @param videoConfig the video configuration to be used in the metadata, or null
 */
public fun Metadata(audioConfig: FLVAudioConfig?, videoConfig: FLVVideoConfig?): Metadata =
    Metadata.fromConfigs(audioConfig, videoConfig)
