/*
 * Enumerates three live playback modes, each carrying a display label.
 */
package com.selbelia.spring.model

enum class LivePlaybackMode(val label: String) {
    RTSP_MEDIA_PLAYER("RTSP MediaPlayer"),
    HLS_MEDIA_PLAYER("HLS MediaPlayer"),
    HLS_EXO_PLAYER("HLS ExoPlayer"),
}
