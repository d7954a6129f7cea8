/*
 * Serializable route holding a single liveId; data-class equality compares only that string.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LiveRoomRoute(val liveId: String)
