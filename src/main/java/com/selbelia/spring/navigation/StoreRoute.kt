/*
 * Serializable key whose openReceiveTab flag becomes false whenever a caller leaves it out.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data class StoreRoute(val openReceiveTab: Boolean = false)
