/*
 * States a live audio player can be in, from idle to failed.
 */
package com.selbelia.spring.data

enum internal class LiveAudioPlaybackStatus {
    IDLE,
    CONNECTING,
    PLAYING,
    PAUSED,
    FAILED,
}
