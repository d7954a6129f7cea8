/*
 * Serializable route with no arguments; data object gives it a readable toString.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LoginRoute
