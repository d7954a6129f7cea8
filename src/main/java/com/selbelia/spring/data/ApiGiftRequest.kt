/*
 * Holds a gift request for kotlinx serialization, with SerialName mapping snake_case JSON keys
 * onto the Kotlin properties.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four trailing fields default to null, so JSON without them still decodes; by default,
 * kotlinx leaves those defaulted fields out when encoding.
 */
@Serializable
data class ApiGiftRequest(
    @SerialName("target_type")
    val targetType: String,
    @SerialName("target_id")
    val targetId: String,
    val amount: Long,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
    @SerialName("gift_id")
    val giftId: String? = null,
    @SerialName("event_id")
    val eventId: String? = null,
    @SerialName("gift_image_key")
    val giftImageKey: String? = null,
    @SerialName("gift_image_size_bytes")
    val giftImageSizeBytes: Long? = null
)
