/*
 * Serializable body naming one FCM registration token, for registering or removing it.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiFcmTokenRequest(
    val token: String,
)
