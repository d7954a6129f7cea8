/*
 * An SP package with its amount, bonus and display price text.
 */
package com.selbelia.spring.model

data class SpPackage(
    val id: String,
    val title: String,
    val spAmount: Int,
    val bonusAmount: Int,
    val priceDisplay: String,
)
