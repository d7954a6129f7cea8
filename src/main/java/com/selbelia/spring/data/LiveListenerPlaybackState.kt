/*
 * Describes what a listener is playing in a live room; it counts as active only with a non-blank
 * room id and a status other than IDLE.
 */
package com.selbelia.spring.data

data class LiveListenerPlaybackState(
    val roomId: String? = null,
    val title: String = "",
    val djName: String = "",
    val status: LiveAudioPlaybackStatus = LiveAudioPlaybackStatus.IDLE,
    val sessionId: String? = null
) {
    val isActive: Boolean
        get() = !roomId.isNullOrBlank() && status != LiveAudioPlaybackStatus.IDLE
}
