/*
 * Connects the app's root screen to its view model and navigation. One helper is run from a
 * DisposableEffect: it registers a lifecycle observer that copies foreground and background
 * changes into the view model and asks for an update check. It returns a disposal that removes
 * that observer. The root composable reads the current UI state and passes HomeShellScreen its
 * callbacks. Some callbacks call view model methods and others navigate to typed route objects.
 */
package com.selbelia.spring

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selbelia.spring.navigation.AddCastRoute
import com.selbelia.spring.navigation.AddLiveRoute
import com.selbelia.spring.navigation.AddTalkRoute
import com.selbelia.spring.navigation.CastDetailRoute
import com.selbelia.spring.navigation.ExchangeRoute
import com.selbelia.spring.navigation.FollowersRoute
import com.selbelia.spring.navigation.LoginRoute
import com.selbelia.spring.navigation.NotificationsRoute
import com.selbelia.spring.navigation.ProfileRoute
import com.selbelia.spring.navigation.RankingRoute
import com.selbelia.spring.navigation.SearchRoute
import com.selbelia.spring.navigation.SettingsRoute
import com.selbelia.spring.navigation.StoreRoute
import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.ui.screens.HomeShellScreen
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel

// Keeps the view model's foreground flag in sync with the lifecycle and checks
// for an app update whenever the app comes to the foreground.
private fun DisposableEffectScope.observeAppLifecycle(
    lifecycleOwner: LifecycleOwner,
    model: SpringViewModel,
): DisposableEffectResult {
    // Only start and stop events change anything, so the flag is true from ON_START until the next
    // ON_STOP.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                model.appForeground = true
                model.checkForAppUpdate()
            }
            Lifecycle.Event.ON_STOP -> model.appForeground = false
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Seeding the flag from the current state right after registering means it has a value even
    // when the owner is already started as the effect runs.
    val foreground = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    model.appForeground = foreground
    if (foreground) model.checkForAppUpdate()
    // Removing the observer when the effect leaves ties its lifetime to the composition, so a
    // disposed screen no longer writes to the model.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/**
 * Each callback is wrapped in remember, keyed on what it captures, so HomeShellScreen gets the
 * same lambda instances across recompositions. A callback is rebuilt only when the model,
 * navController or state holder it uses changes. The single onSelect handler serves both home tab
 * and bottom tab selection.
 */
@Composable
private fun AnimatedContentScope.springAppRootScreen(
    model: SpringViewModel,
    onSelect: (Any) -> Unit,
    state: State<SpringUiState>,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // This snapshot is used for the screen's state argument only, while the lambdas below read the
    // state again when they are called.
    val uiState = springAppUiState(state)
    HomeShellScreen(
        state = uiState,
        onLoginNickname = remember(model) { model::loginNickname },
        onSyncAndroidId = remember(model) { model::syncAndroidId },
        onAndroidIdSyncHandled = remember(model) { model::androidIdSyncHandled },
        onMoveHomeTab = remember(model) { model::moveHomeTab },
        onMoveSelectedHomeTab = remember(model) { model::moveSelectedHomeTab },
        onSelectHomeTab = onSelect,
        onMoveBottomTab = onSelect,
        onCreateAccount = remember(model) { model::createAccount },
        onOpenLiveCreator = remember(state, model, navController) {
            {
                // Reading through state at click time, rather than using the captured uiState,
                // keeps the login check and profile id current, because this lambda is not rebuilt
                // when the state's value changes.
                if (springAppUiState(state).isLoggedIn) {
                    // For a logged-in user, this loads connections for their own profile before
                    // the creator screen opens.
                    model.loadConnections(springAppUiState(state).myProfile.id, false)
                }
                // Navigation happens whether or not the user is logged in; only the loading step
                // depends on it.
                navController.navigate(AddLiveRoute)
            }
        },
        onOpenCast = remember(navController) {
            { castId -> navController.navigate(CastDetailRoute(castId)) }
        },
        onOpenScheduledLive = remember(model) { model::openScheduledLive },
        onAddCast = remember(navController) {
            { navController.navigate(AddCastRoute) }
        },
        onOpenTalk = remember(navController) {
            { talkId -> navController.navigate(TalkDetailRoute(talkId)) }
        },
        onAddTalk = remember(navController) {
            { navController.navigate(AddTalkRoute) }
        },
        onOpenSearch = remember(navController) {
            { navController.navigate(SearchRoute) }
        },
        onOpenNotifications = remember(navController) {
            { navController.navigate(NotificationsRoute) }
        },
        onOpenRanking = remember(navController) {
            { navController.navigate(RankingRoute) }
        },
        onOpenProfile = remember(navController) {
            { userId -> navController.navigate(ProfileRoute(userId)) }
        },
        onOpenFollowers = remember(navController) {
            { targetId, followingMode -> navController.navigate(FollowersRoute(targetId, followingMode)) }
        },
        onOpenStore = remember(navController) {
            { startOnTickets -> navController.navigate(StoreRoute(startOnTickets)) }
        },
        onOpenExchange = remember(navController) {
            { navController.navigate(ExchangeRoute) }
        },
        onOpenSettings = remember(navController) {
            { navController.navigate(SettingsRoute) }
        },
        onOpenLogin = remember(navController) {
            { navController.navigate(LoginRoute) }
        },
        onLoadMoreCreatorLiveVods = remember(model) { model::loadMoreCreatorLiveVods },
        onLikeLive = remember(model) { model::toggleLiveLike },
        onOpenActivePlayer = remember(state, navController) {
            {
                // Only cast content has a detail screen to return to.
                val player = springAppUiState(state).activePlayer
                // A null player fails this comparison, so nothing is opened; inside the branch the
                // player is known to be non-null.
                if (player?.contentType == "CAST") {
                    navController.navigate(CastDetailRoute(player.itemId))
                }
            }
        },
    )
}
