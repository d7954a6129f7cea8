/*
 * Argument-free serializable route; being a data object, it has exactly one instance.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
