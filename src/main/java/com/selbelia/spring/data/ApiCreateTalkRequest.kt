/*
 * Describes the JSON body for creating a talk; only text is required, and SerialName maps
 * multiword fields to snake_case keys.
 */
package com.selbelia.spring.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * By default, kotlinx.serialization omits fields that still hold their defaults, such as nulls;
 * isPrivate is always sent.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ApiCreateTalkRequest(
    val title: String? = null,
    val text: String,
    @EncodeDefault @SerialName("is_private") val isPrivate: Boolean = false,
    @SerialName("cover_asset_id") val coverAssetId: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("text_size_sp") val textSizeSp: Int? = null,
    @SerialName("text_color_hex") val textColorHex: Long? = null,
)
