/*
 * Maps JSON keys talk_id and visit_count onto a talk's ID and its Long visit count.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiTalkVisitCountResponse(
    @SerialName("talk_id")
    val talkId: String,
    @SerialName("visit_count")
    val visitCount: Long
)
