/*
 * Serializable notification: its kind, texts, optional actor and target, and read state.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs id, kind, title, body and created_at. A missing is_read decodes as false, so the
 * notification counts as unread. The actor and target fields default to null, so a notification
 * without them still decodes.
 */
@Serializable
data class ApiNotificationResponse(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    @SerialName("actor_id") val actorId: String? = null,
    @SerialName("actor_name") val actorName: String? = null,
    @SerialName("actor_avatar_url") val actorAvatarUrl: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("target_type") val targetType: String? = null,
    @SerialName("target_id") val targetId: String? = null,
)
