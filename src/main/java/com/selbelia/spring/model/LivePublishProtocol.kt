/*
 * Lists two protocols, RTMP and SRT, for publishing a live stream.
 */
package com.selbelia.spring.model

enum class LivePublishProtocol {
    RTMP,
    SRT,
}
