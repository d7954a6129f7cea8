/*
 * Serializable singleton with no arguments, and as a data object it compares equal by type.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SettingsRoute
