/*
 * Derives the active live playback mode from two flags; the ExoPlayer flag only matters while HLS
 * is enabled.
 */
package com.selbelia.spring.model

data class PlaybackSettings(
    val hlsEnabled: Boolean = true,
    val exoPlayerEnabled: Boolean = true,
) {
    val activeMode: LivePlaybackMode
        get() = when {
            !hlsEnabled -> LivePlaybackMode.RTSP_MEDIA_PLAYER
            exoPlayerEnabled -> LivePlaybackMode.HLS_EXO_PLAYER
            else -> LivePlaybackMode.HLS_MEDIA_PLAYER
        }
}
