/*
 * Serializable singleton with no arguments, so every use refers to one shared instance.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SearchRoute
