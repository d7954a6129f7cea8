/*
 * Serializable singleton with no arguments, and as a data object its toString is its plain type
 * name.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object RankingRoute
