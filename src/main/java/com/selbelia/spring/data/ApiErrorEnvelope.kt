/*
 * Wraps an optional error detail; a body with no error key decodes to null.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorEnvelope(
    val error: ApiErrorDetail? = null,
)
