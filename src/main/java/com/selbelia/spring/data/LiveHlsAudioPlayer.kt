/*
 * Builds the public share link and the HLS playlist URL for a live room; both reject a blank room
 * ID.
 */
package com.selbelia.spring.data

import java.net.URLEncoder

import okhttp3.HttpUrl.Companion.toHttpUrl

fun buildCanonicalLiveShareLink(roomId: String): String {
    require(roomId.isNotBlank()) { "Live room ID is required" }
    // URLEncoder form-encodes a space as plus, so the replace yields path encoding, e.g. "a b"
    // becomes a%20b.
    return "https://live-share.example/live/${
        URLEncoder.encode(roomId, Charsets.UTF_8.name()).replace("+", "%20")
    }"
}

fun buildLiveHlsPlaylistUrl(baseUrl: String, roomId: String): String {
    require(roomId.isNotBlank()) { "Live room ID is required" }
    val root = baseUrl.toHttpUrl()
    require(root.scheme == "http" || root.isHttps) { "Live HLS URL must use HTTP or HTTPS" }
    // addPathSegment escapes the room ID, so "a/b" stays one segment.
    return root.newBuilder()
        .addPathSegment("cast")
        .addPathSegment(roomId)
        .addPathSegment("playlist.m3u8")
        .build()
        .toString()
}
