/*
 * A suspending block with a CoroutineScope receiver whose only action is refreshing the view
 * model's weekly rankings.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

import kotlinx.coroutines.CoroutineScope

internal class RefreshWeeklyRankingsAction(private val viewModel: SpringViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.refreshWeeklyRankings()
}
