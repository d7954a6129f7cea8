/*
 * Turns one weekly ranking entry from the API into a displayable RankingEntry, placing it at rank
 * index + 1 (index 0 becomes rank 1).
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.data.ApiWeeklyRankingEntry
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.RankingEntry

internal class WeeklyRankingEntryConverter(
    private val item: ApiWeeklyRankingEntry,
    private val model: SpringViewModel,
    private val index: Int,
) {
    suspend operator fun invoke(): RankingEntry {
        // The public profile is fetched only when the entry has no image URL. Any failure from
        // that lookup yields a null avatar instead of an error.
        val avatarUrl = item.imageUrl?.let(model.backendRepository::resolveApiUrl)
            ?: runCatching {
                model.backendRepository.publicProfile(item.userId).avatarUrl
            }.getOrNull()
        return RankingEntry(
            rank = index + 1,
            userId = item.userId,
            name = item.name,
            subtitle = item.subtitle,
            avatarKey = CoverArtKey.BANNER_LIVE,
            imageUrl = avatarUrl,
            score = item.score,
            scoreUnit = item.scoreUnit,
        )
    }
}
