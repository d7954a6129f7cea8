/*
 * Serializable singleton route with no arguments, a distinct type from LoginRoute.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LegacyLoginRoute
