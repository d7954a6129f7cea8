/*
 * Produces HLS request headers, calling the token provider on every snapshot so a refreshed token
 * is used.
 */
package com.selbelia.spring.data

class LiveHlsRequestHeaders(
    private val sessionId: String,
    private val accessTokenProvider: () -> String,
) {
    fun snapshot(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${accessTokenProvider()}",
        "X-Live-Session-Id" to sessionId,
    )
}
