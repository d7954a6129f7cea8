/*
 * Builds the public share link and the HLS playlist URL for a live room; both reject a blank room
 * ID. LiveHlsAudioPlayer plays that playlist.
 */
package com.selbelia.spring.data

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.net.URLEncoder

import okhttp3.HttpUrl.Companion.toHttpUrl

fun buildCanonicalLiveShareLink(roomId: String): String {
    require(roomId.isNotBlank()) { "Live room ID is required" }
    // URLEncoder form-encodes a space as plus, so the replace yields path encoding, e.g. "a b"
    // becomes a%20b.
    return "https://live-share.example/live/${
        URLEncoder.encode(roomId, Charsets.UTF_8.name()).replace("+", "%20")
    }"
}

fun buildLiveHlsPlaylistUrl(baseUrl: String, roomId: String): String {
    require(roomId.isNotBlank()) { "Live room ID is required" }
    val root = baseUrl.toHttpUrl()
    require(root.scheme == "http" || root.isHttps) { "Live HLS URL must use HTTP or HTTPS" }
    // addPathSegment escapes the room ID, so "a/b" stays one segment.
    return root.newBuilder()
        .addPathSegment("cast")
        .addPathSegment(roomId)
        .addPathSegment("playlist.m3u8")
        .build()
        .toString()
}

/**
 * Plays a live room's HLS audio with MediaPlayer, which reads HLS itself, sending the listener's
 * bearer token and session id. ExoPlayer would need its HLS module, which this build does not
 * have, so useExo picks the same player. MediaPlayer sends its headers only when it opens the
 * playlist, so a new token reopens it.
 */
class LiveHlsAudioPlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var open: ((String) -> Unit)? = null

    fun play(
        baseUrl: String,
        roomId: String,
        accessToken: String,
        sessionId: String,
        useExo: Boolean,
        currentAccessToken: () -> String,
        onStatus: (LiveAudioPlaybackStatus) -> Unit,
    ) {
        stop()
        val playlistUri = Uri.parse(buildLiveHlsPlaylistUrl(baseUrl, roomId))
        open = { token ->
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer().apply {
                setDataSource(context, playlistUri, LiveHlsRequestHeaders(sessionId) { token }.snapshot())
                setOnPreparedListener {
                    it.start()
                    onStatus(LiveAudioPlaybackStatus.PLAYING)
                }
                setOnErrorListener { _, _, _ ->
                    onStatus(LiveAudioPlaybackStatus.FAILED)
                    true
                }
                setOnCompletionListener { onStatus(LiveAudioPlaybackStatus.IDLE) }
                prepareAsync()
            }
        }
        onStatus(LiveAudioPlaybackStatus.CONNECTING)
        open?.invoke(currentAccessToken().ifBlank { accessToken })
    }

    fun updateAccessToken(accessToken: String) {
        open?.invoke(accessToken)
    }

    fun stop() {
        open = null
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
