/*
 * Suspending action that asks the view model to load replies for the castId carried by the held
 * route, finishing when loadCastReplies returns.
 */
package com.selbelia.spring

import com.selbelia.spring.navigation.CastDetailRoute
import com.selbelia.spring.viewmodel.SpringViewModel

import kotlinx.coroutines.CoroutineScope

internal class LoadCastRepliesAction(
    private val viewModel: SpringViewModel,
    private val route: CastDetailRoute
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadCastReplies(route.castId)
    }
}
