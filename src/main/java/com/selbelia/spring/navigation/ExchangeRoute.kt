/*
 * Serializable singleton with no properties; equality and hashCode are generated for it.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ExchangeRoute
