package io.github.jalviza.komuxer.flv.config

/**
 * Configuration of one FLV video track, as announced in onMetaData.
 *
 * @property codecId FLV video codec ID, for example 7 for AVC
 * @property bitrate Bitrate in bits per second
 * @property width Width in pixels
 * @property height Height in pixels
 * @property frameRate Frames per second
 */
data class FLVVideoConfig(
    val codecId: Int,
    val bitrate: Int,
    val width: Int,
    val height: Int,
    val frameRate: Double
)
