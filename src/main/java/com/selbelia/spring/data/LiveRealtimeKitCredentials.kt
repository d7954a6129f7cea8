/*
 * Builds checked RealtimeKit credentials from server responses; the private constructor forces
 * callers through the factories, which reject null or blank values with IllegalStateException.
 */
package com.selbelia.spring.data

class LiveRealtimeKitCredentials private constructor(
    val meetingId: String?,
    val authToken: String
) {
    companion object {
        /**
         * Hosts need both values: a blank meeting id fails even when the token is valid.
         */
        fun forHost(meetingId: String?, authToken: String?): LiveRealtimeKitCredentials {
            val normalizedMeetingId = meetingId?.takeIf(String::isNotBlank)
                ?: error("RealtimeKit room creation response is missing media_meeting_id")
            val normalizedToken = authToken?.takeIf(String::isNotBlank)
                ?: error("RealtimeKit room creation response is missing media_auth_token")
            return LiveRealtimeKitCredentials(normalizedMeetingId, normalizedToken)
        }

        fun forListener(authToken: String?): LiveRealtimeKitCredentials {
            val normalizedToken = authToken?.takeIf(String::isNotBlank)
                ?: error("RealtimeKit room join response is missing media_auth_token")
            // Listeners carry only a token, so meetingId is always null for them.
            return LiveRealtimeKitCredentials(meetingId = null, authToken = normalizedToken)
        }
    }
}
