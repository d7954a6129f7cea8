/*
 * Serializable route key carrying a user id and a showFollowing flag.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data class FollowersRoute(val userId: String, val showFollowing: Boolean)
