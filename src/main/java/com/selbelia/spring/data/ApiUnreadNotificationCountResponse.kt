/*
 * Serializable count of unread notifications.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The unread_count key is required, has no default and decodes into a Long.
 */
@Serializable
data class ApiUnreadNotificationCountResponse(
    @SerialName("unread_count") val unreadCount: Long,
)
