/*
 * Supplies the callbacks and screen bodies that a navigation host wires into its Live room, Add
 * Live and cast detail destinations. Each Live room callback reads the liveId from the
 * LiveRoomRoute it is given and passes the action to SpringViewModel, so every action targets the
 * room that route was opened for. Leaving a room always navigates to HomeRoute with single-top
 * launch; the paths differ only in whether the existing Home entry is popped too. The two
 * composables read SpringUiState through springAppRootLambda2 at each use and pass its fields and
 * view-model calls down to AddLiveScreen and CastDetailScreen.
 */
package com.selbelia.spring

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.navigation.CastDetailRoute
import com.selbelia.spring.navigation.HomeRoute
import com.selbelia.spring.navigation.LiveRoomRoute
import com.selbelia.spring.navigation.ProfileRoute
import com.selbelia.spring.navigation.StoreRoute
import com.selbelia.spring.ui.screens.AddLiveScreen
import com.selbelia.spring.ui.screens.CastDetailScreen
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tells the ViewModel to close the listener side of the room before navigating, while the route's
 * liveId is still at hand. popUpTo removes every entry above Home, and launchSingleTop stops a
 * second Home from being stacked.
 */
private fun springAppRootLambda13_0_0_5_7_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, navHostController: NavHostController) {
    springViewModel.closeListenerLiveRoom(liveRoomRoute.liveId)
    // Return to Home, keeping Home itself on the back stack
    navHostController.navigate(HomeRoute) {
        popUpTo<HomeRoute> { inclusive = false }
        launchSingleTop = true
    }
}

/**
 * Same navigation as the close handler, but the room is minimized through minimizeLiveRoom instead
 * of being closed.
 */
private fun springAppRootLambda13_0_0_5_21_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, navHostController: NavHostController) {
    springViewModel.minimizeLiveRoom(liveRoomRoute.liveId)
    navHostController.navigate(HomeRoute) {
        popUpTo<HomeRoute> { inclusive = false }
        launchSingleTop = true
    }
}

/**
 * Forwards the typed chat text unchanged, together with the route's liveId.
 */
private fun springAppRootLambda13_0_0_5_8_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, it: String) {
    springViewModel.sendLiveChat(liveRoomRoute.liveId, it)
}

private fun springAppRootLambda13_0_0_5_9_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute) {
    springViewModel.likeLiveRoom(liveRoomRoute.liveId)
}

/**
 * Returns the ViewModel's Boolean result for the gift, so the calling screen can react to whether
 * it went through.
 */
private fun springAppRootLambda13_0_0_5_10_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, it: SpringGift): Boolean {
    return springViewModel.giftSpToLive(liveRoomRoute.liveId, it)
}

/**
 * Toggle handlers send only the liveId; the current freeze or mute state is not passed from here.
 */
private fun springAppRootLambda13_0_0_5_12_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute) {
    springViewModel.toggleFreezeChat(liveRoomRoute.liveId)
}

private fun springAppRootLambda13_0_0_5_13_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute) {
    springViewModel.toggleLiveAudioMute(liveRoomRoute.liveId)
}

/**
 * Navigation happens only inside the callback given to endLiveRoom, so Home is shown only if the
 * ViewModel invokes it. Here inclusive is true, so the existing Home entry is popped as well and a
 * new Home entry replaces it.
 */
private fun springAppRootLambda13_0_0_5_14_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, navHostController: NavHostController) {
    springViewModel.endLiveRoom(liveRoomRoute.liveId) {
        navHostController.navigate(HomeRoute) {
            popUpTo<HomeRoute> { inclusive = true }
            launchSingleTop = true
        }
    }
}

/**
 * Minimizes the room rather than closing it, then pushes ProfileRoute without popping anything, so
 * pressing back returns to the Live room entry.
 */
private fun springAppRootLambda13_0_0_5_15_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, navHostController: NavHostController, it: String) {
    springViewModel.minimizeLiveRoom(liveRoomRoute.liveId)
    navHostController.navigate(ProfileRoute(it))
}

/**
 * Passes the userId and role strings through to the ViewModel as given.
 */
private fun springAppRootLambda13_0_0_5_16_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, userId: String, role: String) {
    springViewModel.setLiveMemberRole(liveRoomRoute.liveId, userId, role)
}

private fun springAppRootLambda13_0_0_5_17_0(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, userId: String) {
    springViewModel.kickLiveMember(liveRoomRoute.liveId, userId)
}

/**
 * The checks run in order: a null room, then a fan-only room, then a null Activity each show a
 * message and stop. Sharing therefore starts only for a non-null, non-fan room when an Activity is
 * available, and it runs in the given coroutineScope.
 */
private fun springAppRootLambda13_0_0_5_20_0(liveRoom: LiveRoom?, activity: Activity?, springViewModel: SpringViewModel, coroutineScope: CoroutineScope) {
    if (liveRoom == null) {
        springViewModel.showMessage("This Live room is no longer available to share.")
    } else if (liveRoom.isFanLive) {
        springViewModel.showMessage("Fan-only Lives cannot be shared publicly.")
    } else if (activity == null) {
        springViewModel.showMessage("The share sheet is unavailable right now.")
    } else {
        coroutineScope.launch { springAppRootShare(springViewModel, liveRoom, activity) }
    }
}

@Composable
private fun springAppRootLambda13_0_0_6(
    springViewModel: SpringViewModel,
    navHostController: NavHostController,
    springAppRootArg: (String) -> Unit,
    springAppRootArg2: State<SpringUiState>,
    animatedContentScope: AnimatedContentScope,
    navBackStackEntry: NavBackStackEntry,
) {
    // When logged in, the screen shows connectionUsers; when logged out it shows users. Loading
    // and paging are also gated on login, so isLoggedIn false with a non-null connectionNextCursor
    // still gives hasMore false.
    val fanUsers = if (springAppRootLambda2(springAppRootArg2).isLoggedIn) springAppRootLambda2(springAppRootArg2).connectionUsers else springAppRootLambda2(springAppRootArg2).users
    AddLiveScreen(
        users = fanUsers,
        connectionsAvailable = true,
        isPublishing = springAppRootLambda2(springAppRootArg2).isCreatingLiveRoom,
        isLoading = springAppRootLambda2(springAppRootArg2).isLoggedIn && springAppRootLambda2(springAppRootArg2).isDiscoveryLoading,
        hasMore = springAppRootLambda2(springAppRootArg2).isLoggedIn && springAppRootLambda2(springAppRootArg2).connectionNextCursor != null,
        onLoadUsers = springAppRootRef(springViewModel),
        onBack = navHostController::popBackStack,
        onPublish = { title, greeting, keyword, downloadable, contentLocked, noteApproved, publishProtocol, allowedArea, fans ->
            springViewModel.createLiveRoom(
                title,
                greeting,
                keyword,
                downloadable,
                contentLocked,
                noteApproved,
                publishProtocol,
                allowedArea,
                fans,
            ) { liveId ->
                // Start publishing audio for the new room, then leave this screen and open the room
                springViewModel.startLiveAudioPublishing(liveId, publishProtocol) { navHostController.popBackStack(HomeRoute, inclusive = false) }
                // This pop runs right after startLiveAudioPublishing is called, not inside its
                // callback, so the Add Live entry is removed before springAppRootArg receives the
                // new liveId. The pop back to Home inside the callback runs only if the ViewModel
                // invokes it.
                navHostController.popBackStack()
                springAppRootArg(liveId)
            }
        },
    )
}

@Composable
private fun springAppRootLambda13_0_0_7(
    springViewModel: SpringViewModel,
    navHostController: NavHostController,
    springAppRootArg: State<SpringUiState>,
    animatedContentScope: AnimatedContentScope,
    navBackStackEntry: NavBackStackEntry,
) {
    // The cast is looked up by id in the current casts list. If no cast matches, item is null and
    // CastDetailScreen receives that null.
    val castDetailRoute = navBackStackEntry.toRoute<CastDetailRoute>()
    val item = springAppRootLambda2(springAppRootArg).casts.firstOrNull { it.id == castDetailRoute.castId }
    val castId = castDetailRoute.castId
    // Keyed on castId, so the effect restarts only when a different cast is shown, not on every
    // recomposition.
    LaunchedEffect(castId) { springAppRootEffect(springViewModel, castDetailRoute) }
    val springUiState = springAppRootLambda2(springAppRootArg)
    val activePlayer = springUiState.activePlayer
    val spBalance = springUiState.spBalance
    CastDetailScreen(
        item = item,
        activePlayer = activePlayer,
        spBalance = spBalance,
        onBack = navHostController::popBackStack,
        onPlay = { castItem: CastItem ->
            // Toggle playback if this cast is already the active one, otherwise start it
            if (springAppRootLambda2(springAppRootArg).activePlayer?.itemId == castItem.id) {
                // The state is read again when the tap is handled, instead of reusing the
                // activePlayer captured during composition. A null activePlayer yields null, which
                // never equals a non-null cast id, so playCast runs.
                springViewModel.togglePlayerPlayPause()
            } else {
                springViewModel.playCast(castItem)
            }
        },
        onSync = springAppRootRef2(springViewModel),
        onLiked = { springAppRootLambda13_0_0_7_5_0(springViewModel, castDetailRoute) },
        onDownload = { springAppRootLambda13_0_0_7_6_0(springViewModel, castDetailRoute) },
        onComment = { springAppRootLambda13_0_0_7_7_0(springViewModel, castDetailRoute, it) },
        onGift = { springAppRootLambda13_0_0_7_8_0(springViewModel, castDetailRoute, it) },
        onProfile = { navHostController.navigate(ProfileRoute(it)) },
        onBuySp = { navHostController.navigate(StoreRoute(false)) },
    )
}
