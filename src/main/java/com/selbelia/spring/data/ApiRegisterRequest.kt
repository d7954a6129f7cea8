package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============ 用户相关 ============

@Serializable
data class ApiRegisterRequest(
    val identifier: String,
    val password: String,
    val nickname: String,
    @SerialName("terms_accepted") val termsAccepted: Boolean,
)
