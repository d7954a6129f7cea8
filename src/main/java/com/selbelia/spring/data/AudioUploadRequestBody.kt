/*
 * Streams an audio file picked by its content Uri as an OkHttp request body, taking its media type
 * from the upload reservation and declaring a fixed length up front. The upload fails if the bytes
 * read differ from that length.
 */
package com.selbelia.spring.data

import android.net.Uri
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class AudioUploadRequestBody(
    private val reservation: ApiAudioUploadResponse,
    private val sizeBytes: Long,
    private val repository: SpringBackendRepository,
    private val uri: Uri,
) : RequestBody() {
    override fun contentType() = reservation.contentType.toMediaType()
    override fun contentLength(): Long = sizeBytes

    override fun writeTo(sink: BufferedSink) {
        val input = repository.context.contentResolver.openInputStream(uri)
            ?: throw IOException("The selected audio file could not be opened.")
        var bytesWritten = 0L
        input.use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                bytesWritten += read
                // Checked on every chunk, so a file that grew stops before more than sizeBytes
                // reach the sink.
                if (bytesWritten > sizeBytes) {
                    throw IOException("The audio file changed during upload.")
                }
                sink.write(buffer, 0, read)
            }
        }
        // A file that shrank is caught only at end of stream: with sizeBytes 1000 and 900 bytes
        // read, this throws.
        if (bytesWritten != sizeBytes) {
            throw IOException("The audio file changed during upload.")
        }
    }
}
