/*
 * Immutable gift entry with its SP cost, tap-love flag and an optional custom image given as URI
 * or URL.
 */
package com.selbelia.spring.model

data class SpringGift(
    val id: String,
    val name: String,
    val tagline: String,
    val spCost: Int,
    val isTapLove: Boolean = false,
    val customImageUri: String? = null,
    val customImageUrl: String? = null,
)
