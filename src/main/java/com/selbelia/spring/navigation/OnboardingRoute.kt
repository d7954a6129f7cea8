/*
 * Serializable singleton route with no fields, so it encodes with no argument values.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object OnboardingRoute
