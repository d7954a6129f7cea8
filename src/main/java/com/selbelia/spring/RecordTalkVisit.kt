/*
 * A suspending block with a CoroutineScope receiver that records a visit to the talk whose id is
 * taken from the route captured at construction.
 */
package com.selbelia.spring

import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.viewmodel.SpringViewModel

import kotlinx.coroutines.CoroutineScope

internal class RecordTalkVisit(
    private val viewModel: SpringViewModel,
    private val route: TalkDetailRoute,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.recordTalkVisit(route.talkId)
    }
}
