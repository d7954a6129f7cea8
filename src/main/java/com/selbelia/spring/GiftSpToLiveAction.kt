/*
 * Suspending action that sends a gift to the live room whose liveId comes from the held route,
 * returning the view model's Boolean result.
 */
package com.selbelia.spring

import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.navigation.LiveRoomRoute
import com.selbelia.spring.viewmodel.SpringViewModel

internal class GiftSpToLiveAction(
    private val viewModel: SpringViewModel,
    private val route: LiveRoomRoute
) : suspend (SpringGift) -> Boolean {
    override suspend fun invoke(gift: SpringGift): Boolean {
        return viewModel.giftMemeSpToLive(route.liveId, gift)
    }
}
