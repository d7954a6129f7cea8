/*
 * Host, port and stream id to publish an SRT stream to.
 */
package com.selbelia.spring.data

data class SrtPublishEndpoint(
    val host: String,
    val port: Int,
    val streamId: String,
)
