/*
 * Imports a user-picked audio URI by copying it into a temp file in the cache directory on the IO
 * dispatcher. The copy must then pass, in order, a format lookup, a size cap, a container-header
 * match, a track codec check and a duration range. Only after every check passes does it stop
 * playback and write the path, whole seconds and FINISHED state into the shared Compose state
 * holders. Any failure deletes the temp file and surfaces its message through validationError;
 * isImportingAudio is cleared on every exit.
 */
package com.selbelia.spring.ui.screens

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.data.CastAudioFormat
import com.selbelia.spring.model.RecorderState
import com.selbelia.spring.ui.components.formatDuration
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importAudioClip(
    audioEngine: AudioEngine,
    onShowMessage: (String) -> Unit,
    context: Context,
    uri: Uri,
    audioFilePath: MutableState<String?>,
    recordedSeconds: MutableIntState,
    recorderState: MutableState<RecorderState>,
    validationError: MutableState<String?>,
    isImportingAudio: MutableState<Boolean>
) {
    try {
        // The IO block returns a Pair of the accepted file and its whole-second duration, so the
        // state writes below run back on the caller's context.
        val importResult = withContext(Dispatchers.IO) {
            // A missing provider row yields null, and a name without a dot yields an empty
            // extension; resolve then has mainly the MIME type to go on.
            val displayName = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
            val format = CastAudioFormat.resolve(
                displayName?.substringAfterLast('.', ""),
                context.contentResolver.getType(uri)
            ) ?: throw IOException("Choose an MP3, M4A, Opus, or WAV audio file.")
            // On success this function never deletes the file; its path is handed to
            // audioFilePath.
            val importFile = File.createTempFile(
                "cast_import_",
                ".${format.extension}",
                context.cacheDir
            )
            try {
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw IOException("The selected audio file could not be opened.")
                input.use { source ->
                    importFile.outputStream().use { destination ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        var read: Int
                        // The loop stops when read returns -1 at end of stream, and zero-length
                        // reads are skipped.
                        while (source.read(buffer).also { read = it } >= 0) {
                            if (read == 0) continue
                            total += read
                            // The limit is checked before writing, so 1600 full 64 KiB reads
                            // (exactly 100 MiB) pass, and any further non-empty read throws.
                            if (total > 100L * 1024 * 1024) {
                                throw IOException("Audio files cannot exceed 100 MiB.")
                            }
                            destination.write(buffer, 0, read)
                        }
                    }
                }

                // The first bytes identify the container, which must match the chosen format.
                val header = RandomAccessFile(importFile, "r").use { file ->
                    ByteArray(minOf(file.length(), 12L).toInt()).also(file::readFully)
                }
                // Files under 12 bytes produce a shorter header array, which is still passed to
                // the check.
                if (!CastAudioFormat.hasSupportedContainerHeader(format, header)) {
                    throw IOException("The selected file does not match its audio format.")
                }

                // Every track must be audio, and every audio track must use the format's codec.
                val extractor = MediaExtractor()
                var hasSupportedAudio = false
                var hasUnsupportedAudio = false
                var hasOnlyAudioTracks = true
                try {
                    extractor.setDataSource(importFile.absolutePath)
                    // A file with zero tracks leaves hasSupportedAudio false and is rejected
                    // below.
                    repeat(extractor.trackCount) { index ->
                        val trackFormat = extractor.getTrackFormat(index)
                        val mime = trackFormat.getString(MediaFormat.KEY_MIME).orEmpty()
                        if (!mime.startsWith("audio/")) {
                            hasOnlyAudioTracks = false
                        } else if (format.supportsTrack(mime)) {
                            hasSupportedAudio = true
                        } else {
                            hasUnsupportedAudio = true
                        }
                    }
                } finally {
                    extractor.release()
                }
                // For example, one supported audio track plus a video track fails because
                // hasOnlyAudioTracks is false.
                if (!hasSupportedAudio || !hasOnlyAudioTracks || hasUnsupportedAudio) {
                    throw IOException("The file must contain only ${format.extension.uppercase()} audio.")
                }

                // The run block yields the parsed Long or null, so absent or non-numeric duration
                // metadata both lead to the exception.
                val durationMs = MediaMetadataRetriever().run {
                    try {
                        setDataSource(importFile.absolutePath)
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull()
                    } finally {
                        release()
                    }
                } ?: throw IOException("The selected file has no readable audio duration.")
                // Both bounds are inclusive: 29_999 ms is rejected and 300_000 ms is accepted.
                if (durationMs !in 30_000L..300_000L) {
                    throw IOException("Audio must be between 30 seconds and 5 minutes.")
                }

                // Integer division truncates, so 45_900 ms is reported as 45 seconds.
                importFile to (durationMs / 1_000L).toInt()
            } catch (e: Exception) {
                // This runs for any failure, including cancellation, and the exception is rethrown
                // unchanged.
                importFile.delete()
                throw e
            }
        }
        audioEngine.stopPlayback()
        audioFilePath.value = importResult.first.absolutePath
        recordedSeconds.intValue = importResult.second
        recorderState.value = RecorderState.FINISHED
        validationError.value = null
        onShowMessage("Audio clip imported (${formatDuration(recordedSeconds.intValue)})")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The IOException texts above become the user-facing error.
        validationError.value = e.message ?: "Could not import the selected audio file."
    } finally {
        isImportingAudio.value = false
    }
}
