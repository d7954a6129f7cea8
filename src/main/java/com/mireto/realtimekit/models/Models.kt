/*
 * What the app passes to init, and the meeting's type and lifecycle state.
 */
package com.mireto.realtimekit.models

import com.mireto.realtimekit.plugins.RtkClientPluginConfig

/** The meeting server is read from the realtimekit.baseDomain system property when it is set. */
data class RtkMeetingInfo(
    val authToken: String,
    val enableAudio: Boolean,
    val enableVideo: Boolean,
    val baseDomain: String = System.getProperty(BASE_DOMAIN_PROPERTY) ?: DEFAULT_BASE_DOMAIN,
    val plugins: List<RtkClientPluginConfig> = emptyList(),
) {
    companion object {
        const val BASE_DOMAIN_PROPERTY = "realtimekit.baseDomain"
        const val DEFAULT_BASE_DOMAIN = "realtime.mireto.com"
    }
}

enum class RtkMeetingState { NotInitialised, InitStarted, InitCompleted, InitFailed }

enum class RtkMeetingType { GROUP_CALL, WEBINAR, LIVESTREAM, AUDIO_ROOM }
