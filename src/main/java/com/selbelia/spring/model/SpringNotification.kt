/*
 * Immutable notification naming its actor and a target by type and id; isRead defaults to false
 * and actorAvatarUrl to null.
 */
package com.selbelia.spring.model

data class SpringNotification(
    val id: String,
    val isPersonal: Boolean,
    val actorId: String,
    val actorName: String,
    val actorAvatarKey: CoverArtKey,
    val actorAvatarUrl: String? = null,
    val message: String,
    val timeAgo: String,
    val isRead: Boolean = false,
    val targetType: String,
    val targetId: String,
)
