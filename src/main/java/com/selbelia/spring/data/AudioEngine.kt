/*
 * Records microphone audio into cache files and plays audio through two players: a MediaPlayer for
 * local files and plain streams, and an ExoPlayer for cached cast playback. Each start method
 * first stops what was running, so at most one recorder and one playback are active at a time.
 * Streaming callbacks compare the player they fire for with the current field, and they ignore or
 * release players that a newer start has replaced. playbackPrepared and shouldPlayWhenReady let
 * pause and resume work even before asynchronous preparation has finished.
 */
package com.selbelia.spring.data

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File

class AudioEngine(private val context: Context) {
    private companion object {
        const val TAG = "AudioEngine"
    }

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    internal var exoPlayer: ExoPlayer? = null
    private var currentRecordingPath: String? = null
    /**
     * Holds onStarted for the current stream until that player is first seen playing; stop and
     * error clear it.
     */
    private var onStreamingPlaybackStarted: (() -> Unit)? = null
    /**
     * True once the current MediaPlayer can be started, and false while an asynchronous prepare is
     * still running.
     */
    private var playbackPrepared = false
    /**
     * Records the latest pause or resume intent, so a prepare that finishes after a pause leaves
     * the player idle.
     */
    private var shouldPlayWhenReady = false

    /**
     * Returns the absolute path of the new file, named like note_<millis>.m4a for prefix "note",
     * or null if setup throws; on failure no recorder is kept.
     */
    fun startRecording(prefix: String): String? {
        stopRecording()
        val file = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.m4a")
        return try {
            // MediaRecorder(Context) exists only from API 31 (S), so older devices use the
            // deprecated constructor with no arguments.
            recorder = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            // MediaRecorder requires this order: source, then format, then encoder and its
            // settings, then output, prepare and start.
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96000)
                setAudioSamplingRate(44100)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            currentRecordingPath = file.absolutePath
            currentRecordingPath
        } catch (e: Exception) {
            recorder?.release()
            recorder = null
            currentRecordingPath = null
            null
        }
    }

    /**
     * Returns the path only if the file exists and is non-empty; the recorder field is cleared
     * whether or not stop succeeds.
     */
    fun stopRecording(): String? {
        val path = currentRecordingPath
        try {
            recorder?.apply {
                stop()
                reset()
                release()
            }
        } catch (e: Exception) {
            // If stop or reset throws, release is still attempted so the native recorder is freed.
            try { recorder?.release() } catch (ex: Exception) {}
        } finally {
            recorder = null
        }
        // Only a recording that actually produced data is reported back.
        return if (path != null && File(path).exists() && File(path).length() > 0) path else null
    }

    /**
     * Prepares synchronously on the calling thread. A null, blank or missing path returns quietly
     * with nothing playing.
     */
    fun startPlayback(filePath: String?, onCompletion: () -> Unit) {
        stopPlayback()
        if (filePath.isNullOrBlank() || !File(filePath).exists()) return

        val mediaPlayer = MediaPlayer()
        try {
            player = mediaPlayer.apply {
                setDataSource(filePath)
                setOnCompletionListener { onCompletion() }
                prepare()
                start()
            }
            playbackPrepared = true
            shouldPlayWhenReady = true
        } catch (e: Exception) {
            mediaPlayer.release()
            player = null
            playbackPrepared = false
            shouldPlayWhenReady = false
        }
    }

    /**
     * Accepts only http and https URLs and reports anything else through onError at once.
     * Preparation runs asynchronously, and onStarted waits until the prepared player is actually
     * playing.
     */
    fun startStreamingPlayback(
        playbackUrl: String,
        onStarted: () -> Unit,
        onCompletion: () -> Unit,
        onError: () -> Unit
    ) {
        stopPlayback()
        val uri = Uri.parse(playbackUrl)
        if (uri.scheme !in setOf("http", "https")) {
            onError()
            return
        }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        playbackPrepared = false
        shouldPlayWhenReady = true
        onStreamingPlaybackStarted = onStarted

        mediaPlayer.setOnPreparedListener { prepared ->
            // A player that was replaced while preparing is discarded.
            if (player !== prepared) {
                prepared.release()
                return@setOnPreparedListener
            }
            // If a pause arrived before prepare finished, the player stays idle here and
            // resumePlayback starts it later.
            playbackPrepared = true
            if (shouldPlayWhenReady) {
                prepared.start()
                notifyStreamingPlaybackStarted(prepared)
            }
        }
        mediaPlayer.setOnCompletionListener { onCompletion() }
        // Fields are cleared only if this player is still current, so a stale error cannot wipe
        // out a newer playback. Returning true marks the error handled, so no completion callback
        // follows.
        mediaPlayer.setOnErrorListener { erroredPlayer, _, _ ->
            if (player === erroredPlayer) {
                player = null
                playbackPrepared = false
                shouldPlayWhenReady = false
                onStreamingPlaybackStarted = null
            }
            erroredPlayer.release()
            onError()
            true
        }

        try {
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // A failure in setDataSource or prepareAsync is reported the same way as an
            // asynchronous error.
            if (player === mediaPlayer) {
                player = null
                playbackPrepared = false
                shouldPlayWhenReady = false
                onStreamingPlaybackStarted = null
            }
            mediaPlayer.release()
            onError()
        }
    }

    /**
     * Plays through ExoPlayer, reading via the shared CastAudioCache so repeat plays of an asset
     * can come from disk. The URL and asset ID are checked before stopPlayback, so a rejected
     * request leaves the current playback running. If setting up the cache or player throws, it
     * falls back to startStreamingPlayback with the same callbacks.
     */
    @OptIn(UnstableApi::class)
    fun startCachedCastPlayback(
        playbackUrl: String,
        audioAssetId: String,
        onStarted: () -> Unit,
        onCompletion: () -> Unit,
        onError: () -> Unit
    ) {
        val uri = Uri.parse(playbackUrl)
        if (uri.scheme !in setOf("http", "https") || audioAssetId.isBlank()) {
            onError()
            return
        }
        stopPlayback()
        val cacheKey = try {
            CastAudioCache.cacheKey(audioAssetId)
        } catch (exception: IllegalArgumentException) {
            onError()
            return
        }
        try {
            // Entries are keyed by asset ID so differing URLs of the same asset share the cache.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(CastAudioCache.cache(context))
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                .setCacheKeyFactory { cacheKey }
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            val mediaSource = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(
                    MediaItem.fromUri(uri).buildUpon().setMediaId(cacheKey).build()
                )
            val playerInstance = ExoPlayer.Builder(context.applicationContext).build().also { player ->
                exoPlayer = player
            }
            // Ensures onStarted fires only once, even though isPlaying toggles with every pause
            // and resume.
            var didStart = false
            playerInstance.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Each listener checks that playerInstance is still current, so events from a
                    // player that was replaced are ignored.
                    if (playbackState == Player.STATE_ENDED && exoPlayer == playerInstance) {
                        onCompletion()
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying && !didStart && exoPlayer == playerInstance) {
                        didStart = true
                        onStarted()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (exoPlayer == playerInstance) {
                        exoPlayer = null
                        playerInstance.release()
                        onError()
                    }
                }
            })
            playerInstance.run {
                setMediaSource(mediaSource)
                prepare()
                play()
            }
        } catch (exception: Exception) {
            Log.w(TAG, "Cast audio cache unavailable; falling back to streaming playback", exception)
            exoPlayer?.release()
            exoPlayer = null
            startStreamingPlayback(playbackUrl, onStarted, onCompletion, onError)
        }
    }

    /**
     * Pauses whichever player exists. Clearing shouldPlayWhenReady also stops a stream that is
     * still preparing from starting on its own.
     */
    fun pausePlayback() {
        shouldPlayWhenReady = false
        try {
            if (player?.isPlaying == true) player?.pause()
            exoPlayer?.pause()
        } catch (e: Exception) {}
    }

    /**
     * A MediaPlayer is started only once it is prepared; otherwise the prepared listener acts on
     * shouldPlayWhenReady. This path can also deliver an onStarted that was held back because a
     * pause came before preparation finished.
     */
    fun resumePlayback() {
        shouldPlayWhenReady = true
        try {
            if (playbackPrepared && player?.isPlaying == false) {
                player?.also {
                    it.start()
                    notifyStreamingPlaybackStarted(it)
                }
            }
            exoPlayer?.play()
        } catch (e: Exception) {}
    }

    /**
     * Runs and clears the stored onStarted only if the given player is current and playing, so it
     * fires at most once per stream.
     */
    private fun notifyStreamingPlaybackStarted(mediaPlayer: MediaPlayer) {
        if (player === mediaPlayer && mediaPlayer.isPlaying) {
            onStreamingPlaybackStarted?.also {
                onStreamingPlaybackStarted = null
                it()
            }
        }
    }

    /**
     * MediaPlayer takes Int milliseconds and ExoPlayer Long; for example, 90 seconds becomes
     * 90000.
     */
    fun seekToSeconds(sec: Int) {
        try {
            player?.seekTo(sec * 1000)
            exoPlayer?.seekTo(sec * 1000L)
        } catch (e: Exception) {}
    }

    /**
     * Flags and the start callback are reset first, so late callbacks from the released player
     * find no matching current player.
     */
    fun stopPlayback() {
        shouldPlayWhenReady = false
        playbackPrepared = false
        onStreamingPlaybackStarted = null
        try {
            player?.apply {
                if (isPlaying) stop()
                reset()
                release()
            }
        } catch (e: Exception) {} finally {
            player = null
        }
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Each start method creates a fresh recorder or player, so the instance can still be used
     * after this.
     */
    fun release() {
        stopRecording()
        stopPlayback()
    }
}
