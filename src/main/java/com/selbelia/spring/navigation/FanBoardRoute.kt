/*
 * Serializable route carrying one userId string; equality compares that id alone.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data class FanBoardRoute(val userId: String)
