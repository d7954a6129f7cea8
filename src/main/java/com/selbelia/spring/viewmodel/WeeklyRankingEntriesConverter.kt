/*
 * Converts all ranking entries concurrently on the IO dispatcher within the caller's scope, so
 * profile lookups overlap.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.data.ApiWeeklyRankingEntry
import com.selbelia.spring.model.RankingEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class WeeklyRankingEntriesConverter(
    private val items: List<ApiWeeklyRankingEntry>,
    private val model: SpringViewModel,
) {
    /**
     * Awaiting in list order keeps the output ordered like the input, and a failure in any
     * conversion is rethrown from await.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<RankingEntry> = items.mapIndexed { index, item ->
        scope.async(Dispatchers.IO) { WeeklyRankingEntryConverter(item, model, index).invoke() }
    }.map { it.await() }
}
