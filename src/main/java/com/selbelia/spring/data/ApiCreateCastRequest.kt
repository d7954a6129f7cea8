/*
 * A serializable record of title, audio asset, duration, optional cover and tags, with multiword
 * fields mapped to snake_case JSON keys.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cover fields and tags have defaults, so JSON input that lacks them still decodes.
 */
@Serializable
data class ApiCreateCastRequest(
    val title: String,
    @SerialName("audio_asset_id") val audioAssetId: String,
    @SerialName("duration_seconds") val durationSeconds: Int,
    @SerialName("cover_asset_id") val coverAssetId: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    val tags: List<String> = emptyList(),
)
