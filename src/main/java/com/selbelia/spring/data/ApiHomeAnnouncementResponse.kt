/*
 * Serializable home announcement: the request's fields plus its id, cover URL and times.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each text comes as a pair of _en and _id fields, mapped by SerialName from snake_case keys to
 * camelCase properties. Decoding needs id, every text pair, cover_key and is_published. The cover
 * and link URLs, the start and end times and the created and updated times may be left out and
 * then decode as null.
 */
@Serializable
data class ApiHomeAnnouncementResponse(
    val id: String,
    @SerialName("eyebrow_en") val eyebrowEn: String,
    @SerialName("eyebrow_id") val eyebrowId: String,
    @SerialName("title_en") val titleEn: String,
    @SerialName("title_id") val titleId: String,
    @SerialName("body_en") val bodyEn: String,
    @SerialName("body_id") val bodyId: String,
    @SerialName("cover_key") val coverKey: String,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("link_url") val linkUrl: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("is_published") val isPublished: Boolean,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
