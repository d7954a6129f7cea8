/*
 * States a live audio player can be in, from idle to failed.
 */
package com.selbelia.spring.data

enum class LiveAudioPlaybackStatus {
    IDLE,
    CONNECTING,
    PLAYING,
    PAUSED,
    FAILED,
}
