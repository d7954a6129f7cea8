/*
 * Holds the settings for publishing one live room and rejects, at construction, any combination
 * that lacks the field its provider and protocol need.
 */
package com.selbelia.spring.data

import com.selbelia.spring.model.LiveMediaProvider
import com.selbelia.spring.model.LivePublishProtocol

data class LiveBroadcastConfig(
    val roomId: String,
    val mediaProvider: LiveMediaProvider,
    val protocol: LivePublishProtocol,
    val host: String = "",
    val rtmpName: String? = null,
    val srtUrl: String? = null,
    val mediaMeetingId: String? = null,
    val mediaAuthToken: String? = null,
) {
    init {
        require(roomId.isNotBlank()) { "Live room ID is required" }
        when (mediaProvider) {
            // For Echo, only the field for the chosen protocol is required, so an RTMP config may
            // leave srtUrl null and the reverse.
            LiveMediaProvider.ECHO -> when (protocol) {
                LivePublishProtocol.RTMP -> require(!rtmpName.isNullOrBlank()) {
                    "Echo room creation response is missing rtmp_name"
                }
                LivePublishProtocol.SRT -> require(!srtUrl.isNullOrBlank()) {
                    "Echo room creation response is missing srt_url"
                }
            }
            LiveMediaProvider.REALTIMEKIT -> {
                // The returned value is dropped, so this call matters only for whatever checks
                // forHost makes on the meeting ID and token.
                LiveRealtimeKitCredentials.forHost(mediaMeetingId, mediaAuthToken)
            }
        }
    }
}
