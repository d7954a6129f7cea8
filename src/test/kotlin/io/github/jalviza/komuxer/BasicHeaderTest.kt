/*
 * Checks the RTMP chunk basic header's one-, two- and three-byte forms. Each header is written to
 * a ByteChannel, its bytes and size are compared, and it is read back to compare its type and
 * chunk stream id.
 */
package io.github.jalviza.komuxer

import io.github.jalviza.komuxer.rtmp.messages.chunk.BasicHeader
import io.github.jalviza.komuxer.rtmp.messages.chunk.MessageHeader.HeaderType
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class BasicHeaderTest {

    @Test
    fun writesSizesAndReadsBackTheThreeForms() = runBlocking {
        val cases = listOf(
            BasicHeader(HeaderType.TYPE_0, 5) to byteArrayOf(0x05),
            BasicHeader(HeaderType.TYPE_1, 100) to byteArrayOf(0x40, 36),
            // 3-byte form: fmt 3 with marker 1, then 1000 - 64 = 936 = 0x03A8 low byte first
            BasicHeader(HeaderType.TYPE_3, 1000) to byteArrayOf(0xC1.toByte(), 0xA8.toByte(), 0x03)
        )
        for ((header, expected) in cases) {
            val channel = ByteChannel()
            header.write(channel)
            channel.flushAndClose()
            val bytes = channel.toByteArray()
            assertArrayEquals(expected, bytes)
            assertEquals(bytes.size, header.size)
            val read = BasicHeader.read(ByteReadChannel(bytes))
            assertEquals(header.headerType, read.headerType)
            assertEquals(header.chunkStreamId.toInt(), read.chunkStreamId.toInt())
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesChunkStreamIdOutOfRange() {
        // 65600 is past the three-byte form's limit of 64 + 65535 = 65599, so construction must
        // throw.
        BasicHeader(HeaderType.TYPE_0, 65600)
    }
}
