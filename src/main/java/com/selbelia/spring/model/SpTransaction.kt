/*
 * Immutable record of one SP transaction: display text, signed-by-flag amount and timestamp.
 */
package com.selbelia.spring.model

data class SpTransaction(
    val id: String,
    val title: String,
    val subtitle: String,
    val deltaSp: Int,
    val isCredit: Boolean,
    val timestamp: String,
)
