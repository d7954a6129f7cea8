/*
 * Serializable singleton with no properties; every reference is the same instance.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AddTalkRoute
