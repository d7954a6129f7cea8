/*
 * Maps file extensions and MIME types to the four supported cast audio formats and checks that a
 * file's leading bytes match the container its format claims. resolve picks a format from a name
 * and a declared type, supportsTrack checks a track's MIME type, and hasSupportedContainerHeader
 * inspects the header bytes.
 */
package com.selbelia.spring.data

import java.util.Locale

enum class CastAudioFormat(
    val extension: String,
    val contentType: String,
    private val trackMimeTypes: Set<String>
) {
    MP3("mp3", "audio/mpeg", setOf("audio/mpeg")),
    M4A("m4a", "audio/mp4", setOf("audio/mp4a-latm", "audio/aac")),
    OPUS("opus", "audio/ogg", setOf("audio/opus")),
    WAV("wav", "audio/wav", setOf("audio/raw"));

    /**
     * The comparison ignores case; for example, "AUDIO/AAC" is accepted for M4A.
     */
    fun supportsTrack(mimeType: String): Boolean = mimeType.lowercase(Locale.ROOT) in trackMimeTypes

    companion object {
        fun resolve(extension: String?, mimeType: String?): CastAudioFormat? {
            // Only the text after the last dot counts, so "song.MP3" and "mp3" both give MP3.
            val nameFormat = extension
                ?.substringAfterLast('.')
                ?.lowercase(Locale.ROOT)
                ?.let { normalized -> entries.firstOrNull { it.extension == normalized } }
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is read as audio/mpeg.
            val mediaType = mimeType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
            val mimeFormat = when (mediaType) {
                "audio/mpeg", "audio/mp3" -> MP3
                "audio/mp4", "audio/x-m4a" -> M4A
                "audio/ogg", "audio/opus" -> OPUS
                "audio/wav", "audio/wave", "audio/x-wav" -> WAV
                else -> null
            }
            // Conflicting extension and MIME type yield no format.
            return when {
                nameFormat != null && mimeFormat != null && nameFormat != mimeFormat -> null
                // A known extension wins, and the MIME type is used only when the name is unknown;
                // "clip.wav" with a null type gives WAV.
                nameFormat != null -> nameFormat
                else -> mimeFormat
            }
        }

        /**
         * ascii returns null when the header is too short, so short input fails the comparison
         * instead of throwing. M4A expects "ftyp" at offset 4. MP3 accepts an ID3 tag, or a first
         * byte of all ones with the top three bits of the second byte set.
         */
        fun hasSupportedContainerHeader(format: CastAudioFormat, header: ByteArray): Boolean = when (format) {
            MP3 -> header.ascii(0, 3) == "ID3" ||
                (
                    header.size >= 2 &&
                        header[0] == 0xFF.toByte() &&
                        (header[1].toInt() and 0xE0) == 0xE0
                    )
            WAV -> header.ascii(0, 4) == "RIFF" && header.ascii(8, 4) == "WAVE"
            OPUS -> header.ascii(0, 4) == "OggS"
            M4A -> header.ascii(4, 4) == "ftyp"
        }

        private fun ByteArray.ascii(offset: Int, length: Int): String? =
            if (size >= offset + length) String(this, offset, length, Charsets.US_ASCII) else null
    }
}

/*
 * Sets the cast audio size limit: 100 MiB, which is 104,857,600 bytes.
 */
const val MAX_CAST_AUDIO_BYTES = 100L * 1024L * 1024L
