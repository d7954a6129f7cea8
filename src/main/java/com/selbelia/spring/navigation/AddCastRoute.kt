/*
 * Serializable singleton with no properties, so this route carries no arguments.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AddCastRoute
