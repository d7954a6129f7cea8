/*
 * Serializable key that holds one userId string, so two instances with the same id are equal.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ProfileRoute(val userId: String)
