/*
 * Composable bodies for four navigation destinations, each fed by the same SpringViewModel,
 * NavHostController and observed SpringUiState. Typed route arguments come from the back stack
 * entry, one-off loads run through LaunchedEffect, and screen data is read from
 * springAppRootUiState(state) on every recomposition. ViewModel method references are wrapped in
 * remember keyed on the model, so screens get the same callback instances until the model changes.
 */
package com.selbelia.spring

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.selbelia.spring.navigation.CastDetailRoute
import com.selbelia.spring.navigation.ExchangeRoute
import com.selbelia.spring.navigation.FanBoardRoute
import com.selbelia.spring.navigation.FollowersRoute
import com.selbelia.spring.navigation.HomeRoute
import com.selbelia.spring.navigation.ProfileRoute
import com.selbelia.spring.navigation.StoreRoute
import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.ui.screens.FollowersScreen
import com.selbelia.spring.ui.screens.NotificationsScreen
import com.selbelia.spring.ui.screens.SettingsScreen
import com.selbelia.spring.ui.screens.StoreScreen
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel

// Screen content for the followers, store, notifications and settings destinations
// of the app's navigation graph.
@Composable
private fun followersDestination(
    model: SpringViewModel,
    controller: NavHostController,
    onLiveClick: (String) -> Unit,
    state: State<SpringUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // toRoute decodes the entry's arguments into FollowersRoute, giving the userId and
    // showFollowing values that key the load below.
    val route = entry.toRoute<FollowersRoute>()
    // Reload the connection list whenever the user or the followers/following tab changes
    LaunchedEffect(route.userId, route.showFollowing) {
        model.loadConnections(route.userId, route.showFollowing)
    }
    // onUserClick pushes a ProfileRoute on top of this screen, so back returns to the same
    // connection list.
    FollowersScreen(
        users = springAppRootUiState(state).connectionUsers,
        nextCursor = springAppRootUiState(state).connectionNextCursor,
        isLoading = springAppRootUiState(state).isDiscoveryLoading,
        showFollowing = route.showFollowing,
        onBack = { controller.popBackStack() },
        onFollowToggle = remember(model) { model::toggleFollow },
        onLoadMore = remember(model) { model::loadMoreConnections },
        onUserClick = remember(controller) { { userId -> controller.navigate(ProfileRoute(userId)) } },
        onLiveClick = onLiveClick
    )
}
@Composable
private fun storeDestination(
    controller: NavHostController,
    state: State<SpringUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // openReceiveTab comes from the route, so the caller that navigates here chooses which tab
    // StoreScreen opens on.
    val route = entry.toRoute<StoreRoute>()
    StoreScreen(
        uiState = springAppRootUiState(state),
        openReceiveTab = route.openReceiveTab,
        onBack = { controller.popBackStack() },
        onExchange = { controller.navigate(ExchangeRoute) }
    )
}
@Composable
private fun notificationsDestination(
    model: SpringViewModel,
    controller: NavHostController,
    onLiveClick: (String) -> Unit,
    state: State<SpringUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // A Unit key means the load runs once each time this destination enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        model.loadNotifications()
    }
    // The click lambda is remembered with model, onLiveClick and controller as keys, so it is
    // rebuilt whenever any of the three captured values changes.
    NotificationsScreen(
        notifications = springAppRootUiState(state).notifications,
        nextCursor = springAppRootUiState(state).notificationNextCursor,
        isLoading = springAppRootUiState(state).isNotificationsLoading,
        onBack = { controller.popBackStack() },
        onMarkAsRead = remember(model) { model::markAllNotificationsRead },
        onLoadMore = remember(model) { model::loadMoreNotifications },
        onNotificationClick = remember(model, onLiveClick, controller) {
            { notif ->
                model.markNotificationRead(notif.id)
                // The notification is marked read before this branch runs. The when has no else,
                // so an unlisted targetType only marks the notification read and stays on this
                // screen. "LIVE" goes to onLiveClick rather than the controller; for example,
                // targetId "abc" calls onLiveClick("abc").
                when (notif.targetType) {
                    "CAST" -> controller.navigate(CastDetailRoute(notif.targetId))
                    "LIVE" -> onLiveClick(notif.targetId)
                    "TALK" -> controller.navigate(TalkDetailRoute(notif.targetId))
                    "PROFILE" -> controller.navigate(ProfileRoute(notif.targetId))
                    "FANBOARD" -> controller.navigate(FanBoardRoute(notif.targetId))
                }
            }
        }
    )
}
@Composable
private fun settingsDestination(
    controller: NavHostController,
    model: SpringViewModel,
    state: State<SpringUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // With inclusive false, onSignOut pops every destination above HomeRoute but keeps Home on the
    // stack, and only then calls model.signOut().
    SettingsScreen(
        uiState = springAppRootUiState(state),
        onBack = { controller.popBackStack() },
        onSaveDisplayName = remember(model) { model::updateDisplayName },
        onSaveUsername = remember(model) { model::updateUsername },
        onSaveBio = remember(model) { model::updateBio },
        onSaveServerUrl = remember(model) { model::updateServerUrl },
        onResetServerUrl = remember(model) { model::resetServerUrlToDefault },
        onChangePassword = remember(model) { model::changePassword },
        onSaveEmail = remember(model) { model::updateEmail },
        onSignOut = { controller.popBackStack(HomeRoute, false); model.signOut() }
    )
}
