/*
 * One ranked row; imageUrl is optional and defaults to null when absent.
 */
package com.selbelia.spring.model

data class RankingEntry(
    val rank: Int,
    val userId: String,
    val name: String,
    val subtitle: String,
    val avatarKey: CoverArtKey,
    val imageUrl: String? = null,
    val score: Long,
    val scoreUnit: String,
)
