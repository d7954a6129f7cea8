/*
 * Holds one live recording; expiry time and download link may be absent.
 */
package com.selbelia.spring.model

data class LiveRecordingItem(
    val roomId: String,
    val title: String,
    val status: String,
    val createdAt: String,
    val expiresAt: String?,
    val downloadUrl: String?,
)
