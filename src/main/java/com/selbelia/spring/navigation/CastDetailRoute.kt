/*
 * Serializable route carrying one castId string; two instances are equal when their ids match.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CastDetailRoute(val castId: String)
