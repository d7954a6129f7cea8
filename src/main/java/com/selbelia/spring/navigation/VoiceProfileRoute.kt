/*
 * Serializable singleton with no arguments, so its encoded form carries no fields.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object VoiceProfileRoute
