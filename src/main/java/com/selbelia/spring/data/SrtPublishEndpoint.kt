/*
 * Host, port and stream id to publish an SRT stream to.
 */
package com.selbelia.spring.data

import java.net.URI
import java.net.URISyntaxException

data class SrtPublishEndpoint(
    val host: String,
    val port: Int,
    val streamId: String,
)

/*
 * Turns a server-supplied publish URL into an SrtPublishEndpoint, throwing an
 * IllegalStateException for a URL that is missing, cannot be parsed or fails validation.
 */
fun parseSrtPublishEndpoint(url: String?, expectedStreamId: String): SrtPublishEndpoint {
    val uri = try {
        URI(url ?: throw URISyntaxException("", "URL is missing"))
    } catch (e: URISyntaxException) {
        invalidSrtPublishUrl()
    }
    val streamIds = uri.rawQuery?.split('&')
        ?.mapNotNull { parameter ->
            val separator = parameter.indexOf('=')
            parameter.takeIf { separator >= 0 }
                ?.substring(0, separator)
                ?.takeIf { it == "streamid" }
                ?.let { parameter.substring(separator + 1) }
        }
        .orEmpty()
    // A URL without a port has port -1 and is rejected, and so is a URL with more than one
    // streamid.
    if (!"srt".equals(uri.scheme, ignoreCase = true) ||
        uri.host.isNullOrBlank() ||
        uri.rawUserInfo != null ||
        uri.rawFragment != null ||
        uri.port !in 1..65_535 ||
        streamIds.singleOrNull() != expectedStreamId
    ) {
        invalidSrtPublishUrl()
    }

    return SrtPublishEndpoint(
        host = checkNotNull(uri.host),
        port = uri.port,
        streamId = streamIds.single(),
    )
}

private fun invalidSrtPublishUrl(): Nothing =
    error("Server returned an invalid SRT publish URL")
