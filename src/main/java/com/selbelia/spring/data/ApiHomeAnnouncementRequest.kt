/*
 * Holds a home announcement payload whose snake_case JSON keys map to properties through
 * kotlinx.serialization.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding may omit only link_url, starts_at and ends_at, which then default to null; every other
 * key is required, and the timestamps stay unparsed strings.
 */
@Serializable
data class ApiHomeAnnouncementRequest(
    @SerialName("eyebrow_en") val eyebrowEn: String,
    @SerialName("eyebrow_id") val eyebrowId: String,
    @SerialName("title_en") val titleEn: String,
    @SerialName("title_id") val titleId: String,
    @SerialName("body_en") val bodyEn: String,
    @SerialName("body_id") val bodyId: String,
    @SerialName("cover_key") val coverKey: String,
    @SerialName("link_url") val linkUrl: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("is_published") val isPublished: Boolean
)
