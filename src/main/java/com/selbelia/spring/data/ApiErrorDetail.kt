/*
 * Serializable error code and message; either one, if absent from the input, decodes to null.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorDetail(
    val code: String? = null,
    val message: String? = null,
)
