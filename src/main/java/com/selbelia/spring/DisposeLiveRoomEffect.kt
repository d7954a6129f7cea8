/*
 * Cleanup for a Compose DisposableEffect: when the effect leaves composition or its keys change,
 * it tells the view model to disconnect the route's live room.
 */
package com.selbelia.spring

import androidx.compose.runtime.DisposableEffectResult

import com.selbelia.spring.navigation.LiveRoomRoute
import com.selbelia.spring.viewmodel.SpringViewModel

internal class DisposeLiveRoomEffect(
    private val viewModel: SpringViewModel,
    private val route: LiveRoomRoute
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.disconnectLiveRoomOnRouteExit(route.liveId)
    }
}
