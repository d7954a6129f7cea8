/*
 * Wraps the monthly entries; a missing items key decodes as an empty list.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiDjChoiceMonthsResponse(
    val items: List<ApiDjChoiceMonthResponse> = emptyList()
)
