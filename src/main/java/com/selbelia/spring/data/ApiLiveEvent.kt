/*
 * Serializable event from the live room socket; kind names it, and each kind fills only the fields
 * it needs.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveEvent(
    val id: String,
    val kind: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("sender_role") val senderRole: String? = null,
    val text: String? = null,
    @SerialName("target_id") val targetId: String? = null,
    @SerialName("member_role") val memberRole: String? = null,
    @SerialName("chat_frozen") val chatFrozen: Boolean? = null,
    @SerialName("gift_amount") val giftAmount: Long? = null,
    @SerialName("gift_id") val giftId: String? = null,
    @SerialName("gift_name") val giftName: String? = null,
    @SerialName("gift_image_url") val giftImageUrl: String? = null,
)
