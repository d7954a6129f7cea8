/*
 * Serializable list of the signed-in user's saved Live recordings; a missing list decodes as empty.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveRecordingsResponse(
    val items: List<ApiLiveRecordingResponse> = emptyList(),
)
