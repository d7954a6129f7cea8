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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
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
import com.selbelia.spring.navigation.RankingRoute
import com.selbelia.spring.navigation.StoreRoute
import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.ui.screens.AddCastScreen
import com.selbelia.spring.ui.screens.AddLiveScreen
import com.selbelia.spring.ui.screens.CastDetailScreen
import com.selbelia.spring.ui.screens.LiveRoomScreen
import com.selbelia.spring.ui.screens.TalkDetailScreen
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the whole UI state through a State, so any change to SpringUiState recomposes this
 * destination and recomputes the values derived below.
 */
@Composable
internal fun AnimatedContentScope.liveRoomDestination(
    model: SpringViewModel,
    controller: NavHostController,
    activity: Activity?,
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
        DisposeLiveRoomEffect(model, route)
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
        if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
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
    val onSendMsg = remember(model) { model::sendLiveChat }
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
                            onGiftSelected = remember(model, route) { { gift -> giftToLiveRoom(model, route, gift) } },
                            onGiftSuspend = remember<suspend (SpringGift) -> Boolean>(model, route) { GiftSpToLiveAction(model, route) },
                            onPanelClosed = remember(model, route) { { likeLiveRoom(model, route) } },
                            onOpenMembers = remember(model, route) { { toggleLiveRoomChatFreeze(model, route) } },
                            onSendPublicMessage = onSendMsg,
                            onOpenSettings = remember(model, route, controller) { { endLiveRoomAndGoHome(model, route, controller) } },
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
                                { minimizeLiveRoomAndGoHome(model, route, controller) }
                            },
                            onSetSleepTimer = remember(model) { SetLiveSleepTimerFunction(model) }
                        )
}

/*
 * Supplies the callbacks and screen bodies that a navigation host wires into its Live room, Add
 * Live and cast detail destinations. Each Live room callback reads the liveId from the
 * LiveRoomRoute it is given and passes the action to SpringViewModel, so every action targets the
 * room that route was opened for. Leaving a room always navigates to HomeRoute with single-top
 * launch; the paths differ only in whether the existing Home entry is popped too. The two
 * composables read SpringUiState through uiStateOf at each use and pass its fields and
 * view-model calls down to AddLiveScreen and CastDetailScreen.
 */
/**
 * Tells the ViewModel to close the listener side of the room before navigating, while the route's
 * liveId is still at hand. popUpTo removes every entry above Home, and launchSingleTop stops a
 * second Home from being stacked.
 */
private fun onLiveRoomExit(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, navHostController: NavHostController) {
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
private fun minimizeLiveRoomAndGoHome(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, navHostController: NavHostController) {
    springViewModel.minimizeLiveRoom(liveRoomRoute.liveId)
    navHostController.navigate(HomeRoute) {
        popUpTo<HomeRoute> { inclusive = false }
        launchSingleTop = true
    }
}

/**
 * Forwards the typed chat text unchanged, together with the route's liveId.
 */
private fun sendLiveRoomMessage(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, message: String) {
    springViewModel.sendLiveChat(liveRoomRoute.liveId, message)
}

private fun likeLiveRoom(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute) {
    springViewModel.likeLiveRoom(liveRoomRoute.liveId)
}

/**
 * Returns the ViewModel's Boolean result for the gift, so the calling screen can react to whether
 * it went through.
 */
private fun giftToLiveRoom(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, gift: SpringGift): Boolean {
    return springViewModel.giftSpToLive(liveRoomRoute.liveId, gift)
}

/**
 * Toggle handlers send only the liveId; the current freeze or mute state is not passed from here.
 */
private fun toggleLiveRoomChatFreeze(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute) {
    springViewModel.toggleFreezeChat(liveRoomRoute.liveId)
}

private fun toggleLiveRoomAudio(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute) {
    springViewModel.toggleLiveAudioMute(liveRoomRoute.liveId)
}

/**
 * Navigation happens only inside the callback given to endLiveRoom, so Home is shown only if the
 * ViewModel invokes it. Here inclusive is true, so the existing Home entry is popped as well and a
 * new Home entry replaces it.
 */
private fun endLiveRoomAndGoHome(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, navHostController: NavHostController) {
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
private fun openLiveRoomProfile(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, navHostController: NavHostController, userId: String) {
    springViewModel.minimizeLiveRoom(liveRoomRoute.liveId)
    navHostController.navigate(ProfileRoute(userId))
}

/**
 * Passes the userId and role strings through to the ViewModel as given.
 */
private fun changeLiveRoomRole(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, userId: String, role: String) {
    springViewModel.setLiveMemberRole(liveRoomRoute.liveId, userId, role)
}

private fun kickLiveRoomUser(springViewModel: SpringViewModel, liveRoomRoute: LiveRoomRoute, userId: String) {
    springViewModel.kickLiveMember(liveRoomRoute.liveId, userId)
}

/**
 * The checks run in order: a null room, then a fan-only room, then a null Activity each show a
 * message and stop. Sharing therefore starts only for a non-null, non-fan room when an Activity is
 * available, and it runs in the given coroutineScope.
 */
private fun shareLiveRoom(liveRoom: LiveRoom?, activity: Activity?, springViewModel: SpringViewModel, coroutineScope: CoroutineScope) {
    if (liveRoom == null) {
        springViewModel.showMessage("This Live room is no longer available to share.")
    } else if (liveRoom.isFanLive) {
        springViewModel.showMessage("Fan-only Lives cannot be shared publicly.")
    } else if (activity == null) {
        springViewModel.showMessage("The share sheet is unavailable right now.")
    } else {
        coroutineScope.launch { ShareLiveRoomAction(springViewModel, liveRoom, activity).invoke(this) }
    }
}

@Composable
internal fun addLiveDestination(
    springViewModel: SpringViewModel,
    navHostController: NavHostController,
    onOpenLiveRoom: (String) -> Unit,
    state: State<SpringUiState>,
    animatedContentScope: AnimatedContentScope,
    navBackStackEntry: NavBackStackEntry,
) {
    // When logged in, the screen shows connectionUsers; when logged out it shows users. Loading
    // and paging are also gated on login, so isLoggedIn false with a non-null connectionNextCursor
    // still gives hasMore false.
    val fanUsers = if (uiStateOf(state).isLoggedIn) uiStateOf(state).connectionUsers else uiStateOf(state).users
    AddLiveScreen(
        users = fanUsers,
        connectionsAvailable = true,
        isPublishing = uiStateOf(state).isCreatingLiveRoom,
        isLoading = uiStateOf(state).isLoggedIn && uiStateOf(state).isDiscoveryLoading,
        hasMore = uiStateOf(state).isLoggedIn && uiStateOf(state).connectionNextCursor != null,
        onLoadUsers = LoadMoreConnectionsFunction(springViewModel),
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
                // callback, so the Add Live entry is removed before onOpenLiveRoom receives the
                // new liveId. The pop back to Home inside the callback runs only if the ViewModel
                // invokes it.
                navHostController.popBackStack()
                onOpenLiveRoom(liveId)
            }
        },
    )
}

@Composable
internal fun castDetailDestination(
    springViewModel: SpringViewModel,
    navHostController: NavHostController,
    state: State<SpringUiState>,
    animatedContentScope: AnimatedContentScope,
    navBackStackEntry: NavBackStackEntry,
) {
    // The cast is looked up by id in the current casts list. If no cast matches, item is null and
    // CastDetailScreen receives that null.
    val castDetailRoute = navBackStackEntry.toRoute<CastDetailRoute>()
    val item = uiStateOf(state).casts.firstOrNull { it.id == castDetailRoute.castId }
    val castId = castDetailRoute.castId
    // Keyed on castId, so the effect restarts only when a different cast is shown, not on every
    // recomposition.
    LaunchedEffect(castId) { LoadCastRepliesAction(springViewModel, castDetailRoute).invoke(this) }
    val springUiState = uiStateOf(state)
    val activePlayer = springUiState.activePlayer
    val spBalance = springUiState.spBalance
    CastDetailScreen(
        item = item,
        activePlayer = activePlayer,
        spBalance = spBalance,
        onBack = navHostController::popBackStack,
        onPlay = { castItem: CastItem ->
            // Toggle playback if this cast is already the active one, otherwise start it
            if (uiStateOf(state).activePlayer?.itemId == castItem.id) {
                // The state is read again when the tap is handled, instead of reusing the
                // activePlayer captured during composition. A null activePlayer yields null, which
                // never equals a non-null cast id, so playCast runs.
                springViewModel.togglePlayerPlayPause()
            } else {
                springViewModel.playCast(castItem)
            }
        },
        onSync = SeekPlayerFunction(springViewModel),
        onLiked = { toggleCastLikeAction(springViewModel, castDetailRoute) },
        onDownload = { toggleCastSaveAction(springViewModel, castDetailRoute) },
        onComment = { addCastReplyAction(springViewModel, castDetailRoute, it) },
        onGift = { giftCastAction(springViewModel, castDetailRoute, it) },
        onProfile = { navHostController.navigate(ProfileRoute(it)) },
        onBuySp = { navHostController.navigate(StoreRoute(false)) },
    )
}

/*
 * Maps navigation destinations to screens by reading the route from the back stack entry and the
 * shared UI state, then turning screen callbacks into view model calls and navigation controller
 * moves. The small helpers above pass a cast detail route's id on to the view model. Callbacks are
 * wrapped in remember, keyed on the values they capture, so screens keep the same lambdas across
 * recompositions. Where navigation follows a model call, order matters: publishing pops after the
 * new id comes back, and deleting pops after the delete call.
 */
// ─── Full screen lambdas ───────────────────────────────

private fun toggleCastLikeAction(model: SpringViewModel, route: CastDetailRoute) {
    model.toggleLikeCast(route.castId)
}

private fun toggleCastSaveAction(model: SpringViewModel, route: CastDetailRoute) {
    model.toggleSaveCast(route.castId)
}

private fun addCastReplyAction(model: SpringViewModel, route: CastDetailRoute, txt: String) {
    model.addCastReply(route.castId, txt)
}

/**
 * Returns the Boolean from giftSpToCast unchanged, so the caller decides how to react to a refused
 * gift.
 */
private fun giftCastAction(model: SpringViewModel, route: CastDetailRoute, gift: SpringGift): Boolean {
    return model.giftSpToCast(route.castId, gift)
}

@Composable
internal fun addCastScreenContent(
    model: SpringViewModel,
    controller: NavHostController,
    state: State<SpringUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    AddCastScreen(
        audioEngine = model.audioEngine,
        isPublishing = state.value.isPublishingCast,
        onBack = remember(controller) { { controller.popBackStack() } },
        onPublish = remember(model, controller) { { title: String, hashTags: List<String>, tabId: Int, tabCategory: String?, sound: String? -> 
            // After publishing, replace this screen with the new cast's detail screen
            model.publishCast(title, hashTags, tabId, tabCategory, sound) { newId ->
                controller.popBackStack()
                // Popping first means pressing back on the detail screen skips the add form. This
                // navigate runs only when publishCast invokes its callback with the new id.
                controller.navigate(CastDetailRoute(newId))
            }
        } },
        onShowMessage = remember(model) { { message: String -> model.showMessage(message) } }
    )
}

@Composable
internal fun talkDetailScreenContent(
    model: SpringViewModel,
    controller: NavHostController,
    state: State<SpringUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<TalkDetailRoute>()
    // This is null when the id is not in the state's talks list, for example before talks load.
    // The screen then receives null, and onPlayReply does nothing.
    val talk = state.value.talks.find { it.id == route.talkId }
    
    // Keyed on talkId and backendId, so replies load when the screen is entered (or once a new
    // talk has its server id) and again only if the route's talk id changes.
    LaunchedEffect(route.talkId, talk?.backendId) {
        model.loadTalkComments(route.talkId)
        RecordTalkVisit(model, route).invoke(this)
    }
    
    TalkDetailScreen(
        talk = talk,
        activePlayer = state.value.activePlayer,
        audioEngine = model.audioEngine,
        currentUserId = state.value.myProfile.id,
        onBack = remember(controller) { { controller.popBackStack() } },
        onToggleLike = remember(model, route) { { model.toggleLikeTalk(route.talkId) } },
        // No view model member counts talk joins, shares or copies.
        onIncrementShJoin = {},
        onIncrementShShare = {},
        onIncrementShCopy = {},
        onPlayReply = remember(talk, model) { { reply -> if(talk != null) model.playTalkReply(talk, reply) } },
        onToggleLikeReply = remember(model, route) { { replyId -> model.toggleLikeTalkReply(route.talkId, replyId) } },
        onEditTalk = remember(model, route) { { title, concept, pub -> model.updateTalk(route.talkId, title, concept, pub) } },
        onDeleteTalk = remember(model, route, controller) { { 
            // The delete is requested before the screen is popped, so leaving happens only after
            // the view model has been told.
            model.deleteTalk(route.talkId)
            controller.popBackStack()
        } },
        onSyncAddReply = remember(model, route) { { caption, durationMs, filePath ->
            model.addTalkVoiceReply(route.talkId, caption, durationMs, filePath)
        } },
        onNavigateToProfile = remember(controller) { { userId -> controller.navigate(ProfileRoute(userId)) } },
        onToggleFollow = remember(model) { { userId -> model.toggleFollow(userId) } },
        onLoadComments = remember(model) { LoadTalkComments(model) },
        onPostComment = remember(model) { PostTalkComment(model) },
        onDeleteComment = remember(model) { DeleteTalkComment(model) }
    )
}
