/*
 * A room is ended on session expiry only for a host with a non-blank live id.
 */
package com.selbelia.spring.data

internal object LiveSessionExpiryPolicy {
    fun shouldEndRoom(
        isLiveHost: Boolean,
        activeLiveId: String?
    ): Boolean = isLiveHost && !activeLiveId.isNullOrBlank()
}
