/*
 * Checks that onMetaData built from audio and video configs encodes to an AMF array and decodes
 * back to the same configs, for one track and for several.
 */
package io.github.jalviza.komuxer

import io.github.jalviza.komuxer.amf.elements.primitives.AmfNumber
import io.github.jalviza.komuxer.flv.config.FLVAudioConfig
import io.github.jalviza.komuxer.flv.config.FLVVideoConfig
import io.github.jalviza.komuxer.flv.tags.script.Metadata
import org.junit.Assert.assertEquals
import org.junit.Test

class MetadataTest {

    private val audio = FLVAudioConfig(codecId = 10, bitrate = 128_000, sampleRate = 44_100, sampleSize = 16, isStereo = true)
    private val video = FLVVideoConfig(codecId = 7, bitrate = 2_500_000, width = 1280, height = 720, frameRate = 30.0)

    @Test
    fun buildsOnMetaDataFromConfigsAndDecodesItBack() {
        val array = Metadata(audio, video).encode()
        // The 2_500_000 video bitrate is written as 2500.0, a thousandth of it.
        assertEquals(AmfNumber(2500.0), array["videodatarate"])

        val decoded = Metadata(array)
        // Single-track configs come back keyed by track 0.
        assertEquals(mapOf(0 to audio), decoded.audioConfigs)
        assertEquals(mapOf(0 to video), decoded.videoConfigs)
    }

    @Test
    fun multitrackConfigsRoundTripThroughTrackIdInfoMaps() {
        val second = audio.copy(codecId = 2, isStereo = false)
        // Two audio tracks and one video track round-trip under their track ids 0 and 1.
        val decoded = Metadata(Metadata(mapOf(0 to audio, 1 to second), mapOf(0 to video)).encode())
        assertEquals(mapOf(0 to audio, 1 to second), decoded.audioConfigs)
        assertEquals(mapOf(0 to video), decoded.videoConfigs)
    }
}
