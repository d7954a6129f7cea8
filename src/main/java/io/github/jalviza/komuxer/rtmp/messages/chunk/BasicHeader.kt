/*
 * Encodes and decodes the RTMP chunk basic header, which packs a two-bit header type and a chunk
 * stream ID into one, two or three bytes. The ID's range alone picks the form. calculateSize and
 * write test the same three ranges, so size matches the byte count write emits, and both throw for
 * IDs outside 2..65599. read reverses write by checking the six low bits of the first byte, where
 * 0 and 1 mark the two longer forms. Instances only hold the decoded pair and hand writing to the
 * companion function.
 */
package io.github.jalviza.komuxer.rtmp.messages.chunk

import io.github.jalviza.komuxer.rtmp.messages.chunk.MessageHeader.HeaderType
import io.github.jalviza.komuxer.rtmp.util.extensions.shl
import io.github.jalviza.komuxer.rtmp.util.extensions.shr
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readByte
import io.ktor.utils.io.readShort
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeShort

/**
 * Basic header for the chunk:
 * ```
 *  0 1 2 3 4 5 6 7
 * +-+-+-+-+-+-+-+-+
 * |fmt|   cs id   |
 * +-+-+-+-+-+-+-+-+
 * Chunk basic header 1
 *  0                   1
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |fmt|     0     | cs id - 64|
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * Chunk basic header 2
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |fmt|     1     |         cs id - 64            |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * Chunk basic header 3
 * ```
 * where the `fmt` field specifies which type of [MessageHeader] (see [HeaderType]) follows this header.
 *
 * The size of the header depends on the Chunk Stream ID as follows:
 * - 1 byte if the Chunk Stream ID is 2-63 (Basic header type 1)
 * - 2 bytes if the Chunk Stream ID is 64-319 (Basic header type 2)
 * - 3 bytes if the Chunk Stream ID is 320-65599 (Basic header type 3)
 *
 * The Chunk Stream ID is not allowed to be 0 or 1.
 *
 * This class provides utility functions for writing this header to a [ByteWriteChannel]
 * and reading it from a [ByteReadChannel]. It can be instantiated to store information
 * related to a basic header.
 *
 * @property headerType The type of the [MessageHeader] that follows this [BasicHeader]
 * @property chunkStreamId The chunk stream ID associated with this header
 */
data class BasicHeader(val headerType: HeaderType, val chunkStreamId: Number) {

  /**
   * The calculated size of this header in bytes, based on the chunk stream ID.
   */
  val size = calculateSize(chunkStreamId)

  /**
   * Writes this header to the provided [writeChannel].
   */
  suspend fun write(writeChannel: ByteWriteChannel) {
    // Uses the stored values, so an instance whose ID is out of range would already have failed in
    // calculateSize when it was built.
    write(headerType, chunkStreamId, writeChannel)
  }

  /**
   * The companion functions let callers encode, size or decode a header without first building an
   * instance.
   */
  companion object {
    /**
     * Writes the basic header for a chunk to the given write channel.
     *
     * Depending on the value of the chunk stream ID, the header is written in different formats:
     * - For IDs in the range [2, 63], a 1-byte header is written.
     * - For IDs in the range [64, 319], a 2-byte header is written.
     * - For IDs in the range [320, 65599], a 3-byte header is written.
     *
     * @param headerType The type of header that identifies the message format.
     * @param chunkStreamId The chunk stream identifier that also contributes to the header structure.
     * @param writeChannel The channel to which the basic header is written.
     * @throws IllegalArgumentException if the chunk stream ID is not within a supported range.
     */
    suspend fun write(headerType: HeaderType, chunkStreamId: Number, writeChannel: ByteWriteChannel) {
      // Any Number is accepted and reduced with toInt, so a Byte ID such as one returned by read
      // takes the same ranges as an Int.
      val id = chunkStreamId.toInt()
      when (id) {
        in 2..63 -> { // Case Basic Header 1 - 1 byte
          // The type fills the top two bits and the ID the low six; for example type 0 with ID 5
          // gives the single byte 0x05.
          val b = (headerType.value shl 6) or id
          writeChannel.writeByte(b.toByte())
        }

        in 64..319 -> { // Case Basic Header 2 - 2 bytes (value 0)
          // One short carries the type in its top two bits, zeros in the next six and id minus 64
          // in the low byte; for example type 1 with ID 100 gives (1 shl 14) or 36 = 0x4024,
          // written as 0x40 then 0x24.
          val s = (headerType.value shl 14) or (id - 64)
          writeChannel.writeShort(s.toShort())
        }

        in 320..65599 -> { // Case Basic Header 3 - 3 bytes
          // The low six bits are 1, which tells read that a two-byte ID follows; type 2 gives (2
          // shl 6) or 1 = 0x81.
          val b = (headerType.value shl 6) or 1
          writeChannel.writeByte(b.toByte())
          // ID 1000 is stored as 936, and the largest ID, 65599, becomes 65535, so the value fits
          // in sixteen bits; RTMP sends it low byte first.
          writeChannel.writeShort(java.lang.Short.reverseBytes((id - 64).toShort()))
        }

        else -> throw IllegalArgumentException("Chunk stream ID must be between 2 and 65599 but is $chunkStreamId")
      }
    }

    /**
     * Calculates the size of the basic header based on the chunk stream ID.
     *
     * - If the chunk stream ID is between 2 and 63, the size is 1 byte.
     * - If the chunk stream ID is between 64 and 319, the size is 2 bytes.
     * - If the chunk stream ID is between 320 and 65599, the size is 3 bytes.
     *
     * @param chunkStreamId The chunk stream ID for which the size is calculated.
     * @return The size of the header in bytes.
     * @throws IllegalArgumentException If the chunk stream ID is not within the expected range.
     */
    fun calculateSize(chunkStreamId: Number): Int = with(chunkStreamId.toInt()) {
      // These ranges must stay the same as those in write, or size would disagree with the bytes
      // actually written.
      when (this) {
        in 2..63 -> 1
        in 64..319 -> 2
        in 320..65599 -> 3
        else ->
          throw IllegalArgumentException("Chunk stream ID must be between 2 and 65599 but is $chunkStreamId")
      }
    }

    /**
     * Reads a [BasicHeader] structure from the given [ByteReadChannel].
     * This method extracts the header type and chunk stream id from the input channel
     * according to the specific requirements of the RTMP protocol.
     *
     * @param channel The [ByteReadChannel] to read the [BasicHeader] from.
     * @return The parsed [BasicHeader] object containing the header type and chunk stream id.
     */
    suspend fun read(channel: ByteReadChannel): BasicHeader {
      val firstByte = channel.readByte()
      // The mask keeps only two bits, because shifting a negative byte would otherwise carry sign
      // bits into the type value.
      val headerType = HeaderType.entryOf((firstByte shr 6 and 0b011).toByte())
      // The six low bits are either the ID itself (2..63) or the marker 0 or 1 for the longer
      // forms.
      var chunkStreamId: Number = (firstByte.toInt() and 0b111111).toByte()
      when (chunkStreamId.toInt()) {
        // The mask stops bytes at or above 128 from turning negative; for example 0xFF gives 255 +
        // 64 = 319, the top of the two-byte range.
        0 -> chunkStreamId = (channel.readByte().toInt() and 0xFF) + 64
        // The short is low byte first; the mask keeps it unsigned, so 0xFFFF decodes to 65535 + 64 = 65599.
        1 -> chunkStreamId = (java.lang.Short.reverseBytes(channel.readShort()).toInt() and 0xFFFF) + 64
      }
      return BasicHeader(headerType, chunkStreamId)
    }
  }
}
