/*
 * Serializable singleton with no properties; being a data object, its toString prints its name.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AddLiveRoute
