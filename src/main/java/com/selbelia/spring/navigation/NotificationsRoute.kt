/*
 * Parameterless serializable route whose single instance compares equal wherever it is used.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object NotificationsRoute
