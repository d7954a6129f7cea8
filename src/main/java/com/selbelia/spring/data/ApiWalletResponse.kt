/*
 * Holds wallet balances decoded from JSON; snake_case keys map to both Long balances, so each must
 * arrive as a whole number.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiWalletResponse(
    @SerialName("available_balance") val availableBalance: Long,
    @SerialName("exchangeable_balance") val exchangeableBalance: Long,
    val currency: String,
)
