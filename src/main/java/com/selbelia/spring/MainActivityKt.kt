/*
 * Renders the live-room navigation destination from the shared SpringUiState and wires its user
 * actions to SpringViewModel and the NavHostController. The route's liveId picks the room and keys
 * every effect and callback. While the destination is composed it holds a connection to that room,
 * which is released on disposal. Each time the back stack entry is resumed it asks the model to
 * restore a minimized room. Callbacks are remembered, so LiveRoomScreen gets the same lambda
 * instances until their keys change.
 */
package com.selbelia.spring

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.navigation.HomeRoute
import com.selbelia.spring.navigation.LiveRoomRoute
import com.selbelia.spring.navigation.RankingRoute
import com.selbelia.spring.navigation.StoreRoute
import com.selbelia.spring.ui.screens.LiveRoomScreen
import com.selbelia.spring.viewmodel.SpringViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the whole UI state through a State, so any change to SpringUiState recomposes this
 * destination and recomputes the values derived below.
 */
@Composable
private fun AnimatedContentScope.liveRoomDestination(
    model: SpringViewModel,
    controller: NavHostController,
    activity: Activity,
    scope: CoroutineScope,
    state: State<SpringUiState>,
    entry: NavBackStackEntry
) {
    // Decodes the typed LiveRoomRoute arguments from the back stack entry; route.liveId is the id
    // used for every model call in this function.
    val route = entry.toRoute<LiveRoomRoute>()
    val rootState = state.value
    // The room is null when no entry in liveRooms has the route's id, for example before the rooms
    // are loaded, and LiveRoomScreen receives that null.
    val room = rootState.liveRooms.find { it.id == route.liveId }
    val djChoiceMonths = rootState.djChoiceMonths
    // User ids of this month's DJ choices
    val currentDjChoiceUserIds = remember(djChoiceMonths) {
        // Recomputed only when a different djChoiceMonths instance arrives; toSet drops duplicate
        // user ids, so a user listed twice appears once.
        djChoiceMonths.asSequence()
            .filter { it.isCurrent }
            .map { it.userId }
            .toSet()
    }
    // Keyed on liveId: if the id changes, onDispose first leaves the old room and then the new
    // room is connected, so at most one room is held by this destination.
    DisposableEffect(route.liveId) {
        model.connectLiveRoom(route.liveId)
        onDispose {
            model.leaveLiveRoom(route.liveId)
        }
    }
    // Restore a minimized room whenever this entry is (or becomes) resumed
    DisposableEffect(entry, route.liveId) {
        // Both the resume event and the direct check below call the same restore method with the
        // current liveId.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.restoreMinimizedLiveRoom(route.liveId)
            }
        }
        entry.lifecycle.addObserver(observer)
        if (entry.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            model.restoreMinimizedLiveRoom(route.liveId)
        }
        onDispose {
            // Removing the observer on dispose stops a disposed destination from restoring rooms
            // when its old entry resumes later.
            entry.lifecycle.removeObserver(observer)
        }
    }
    val myProfile = rootState.myProfile
    val users = rootState.users
    val liveMembers = rootState.liveMembers
    val language = rootState.language
    val isLoggedIn = rootState.isLoggedIn
    val isAudioMuted = rootState.isLiveAudioMuted
    val springBalance = rootState.spBalance
    val activeLiveSleepMinutes = rootState.activeLiveSleepMinutes
    // Method references are remembered per model, so recompositions pass an unchanged callback and
    // do not cause extra work in LiveRoomScreen.
    val onSendMsg = remember(model) { model::sendPublicMessage }
    val onToggleEnterEffects = remember(model) { model::toggleEnterEffects }
    // Each remember key set decides when a callback is rebuilt. onShareRoom is keyed on room, so
    // it always shares the room found in the latest state, even when that room is null.
    LiveRoomScreen(
                            room = room,
                            profile = myProfile,
                            users = users,
                            members = liveMembers,
                            currentDjChoiceUserIds = currentDjChoiceUserIds,
                            language = language,
                            isLoggedIn = isLoggedIn,
                            isAudioMuted = isAudioMuted,
                            springBalance = springBalance,
                            activeLiveSleepMinutes = activeLiveSleepMinutes,
                            onMinimize = remember(model, route, controller) {
                                {
                                    // The model marks the room minimized before navigating.
                                    // Navigation pops everything above HomeRoute but keeps
                                    // HomeRoute itself, and launchSingleTop stops a second Home
                                    // entry from being created.
                                    model.minimizeLiveRoom(route.liveId)
                                    controller.navigate(HomeRoute) {
                                        popUpTo(HomeRoute::class) { inclusive = false }
                                        launchSingleTop = true
                                    }
                                }
                            },
                            onExit = remember(model, route, controller) { { onLiveRoomExit(model, route, controller) } },
                            onSendMessage = remember(model, route) { { msg: String -> sendLiveRoomMessage(model, route, msg) } },
                            onToggleAudio = remember(model, route) { { toggleLiveRoomAudio(model, route) } },
                            onGiftSelected = remember(model, route) { { gift -> filterLiveRoomGift(model, route, gift) } },
                            onGiftSuspend = remember<suspend (SpringGift) -> Boolean>(model, route) {
                                { gift ->
                                    model.onSendGiftSuspend(gift, roomId = route.liveId)
                                }
                            },
                            onPanelClosed = remember(model, route) { { closeLiveRoomPanel(model, route) } },
                            onOpenMembers = remember(model, route) { { openLiveRoomMembers(model, route) } },
                            onSendPublicMessage = onSendMsg,
                            onOpenSettings = remember(model, route, controller) { { openLiveRoomSettings(model, route, controller) } },
                            onOpenProfile = remember(model, route, controller) { { uid: String -> openLiveRoomProfile(model, route, controller, uid) } },
                            onChangeRole = remember(model, route) { { userId, requestedRole -> changeLiveRoomRole(model, route, userId, requestedRole) } },
                            onKickUser = remember(model, route) { { userId -> kickLiveRoomUser(model, route, userId) } },
                            onOpenRanking = remember(controller) {
                                { controller.navigate(RankingRoute) }
                            },
                            onOpenStore = remember(controller) {
                                { controller.navigate(StoreRoute(false)) }
                            },
                            onShareRoom = remember(room, activity, model, scope) {
                                { shareLiveRoom(room, activity, model, scope) }
                            },
                            onLeaveRoom = remember(model, route, controller) {
                                { openLiveRoomRanking(model, route, controller) }
                            },
                            onToggleEnterEffects = onToggleEnterEffects
                        )
}
