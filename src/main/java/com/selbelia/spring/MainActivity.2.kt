/*
 * SpringAppRoot builds the whole app UI: one NavHost of typed routes, with overlays stacked in a
 * Box (mini-player, splash, username dialog, update dialog, snackbar). Every screen shares the
 * same SpringViewModel and reads from one uiState collected here. Screen callbacks either call
 * view model methods or push and pop routes on the shared navController. Side effects run in keyed
 * effects: the notification permission request, FCM token sync, snackbar display, lifecycle-driven
 * refreshes, and deep link routing, which waits for the splash to close. Box children draw in
 * order, so each later overlay covers the earlier ones.
 */
package com.selbelia.spring

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.selbelia.spring.data.GoogleCredentialResult
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.HomeFeedTab
import com.selbelia.spring.navigation.AddCastRoute
import com.selbelia.spring.navigation.AddLiveRoute
import com.selbelia.spring.navigation.AddTalkRoute
import com.selbelia.spring.navigation.CastDetailRoute
import com.selbelia.spring.navigation.EditProfileRoute
import com.selbelia.spring.navigation.ExchangeRoute
import com.selbelia.spring.navigation.FanBoardRoute
import com.selbelia.spring.navigation.FollowersRoute
import com.selbelia.spring.navigation.HomeRoute
import com.selbelia.spring.navigation.LegacyLoginRoute
import com.selbelia.spring.navigation.LiveRoomRoute
import com.selbelia.spring.navigation.LoginRoute
import com.selbelia.spring.navigation.NotificationsRoute
import com.selbelia.spring.navigation.OnboardingRoute
import com.selbelia.spring.navigation.ProfileRoute
import com.selbelia.spring.navigation.RankingRoute
import com.selbelia.spring.navigation.SearchRoute
import com.selbelia.spring.navigation.SettingsRoute
import com.selbelia.spring.navigation.StoreRoute
import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.navigation.VoiceProfileRoute
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.screens.AddTalkScreen
import com.selbelia.spring.ui.screens.CustomLoginScreen
import com.selbelia.spring.ui.screens.ExchangeScreen
import com.selbelia.spring.ui.screens.LiveMiniPlayerBar
import com.selbelia.spring.ui.screens.ProfileScreen
import com.selbelia.spring.ui.screens.SplashOverlay
import com.selbelia.spring.ui.screens.UsernameSetupDialog
import com.selbelia.spring.ui.screens.VoiceProfileScreen
import com.selbelia.spring.viewmodel.SpringViewModel
import kotlinx.coroutines.launch

/**
 * deepLinkUri is handled once the splash is gone, and onConsumeDeepLink is called after every
 * handled link. While deepLinkUri stays the same, the handler runs again only if splashVisible
 * changes.
 */
@Composable
fun SpringAppRoot(
    deepLinkUri: Uri?,
    onConsumeDeepLink: () -> Unit,
    viewModel: SpringViewModel = viewModel(),
) {
    val navController = rememberNavController()
    // This is a State that changes on every navigation, so the route checks below recompose with
    // it.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // uiState can lag while the app is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Every way into a live room goes through this lambda: home, search, deep links, notifications
    // and the mini-player. restoreMinimizedLiveRoom always runs with the id before LiveRoomRoute
    // is pushed.
    val openLiveRoom: (String) -> Unit = { roomId ->
        viewModel.restoreMinimizedLiveRoom(roomId)
        navController.navigate(LiveRoomRoute(roomId))
    }
    // The result callback is empty, so a granted or denied permission changes nothing here.
    val requestNotificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on authMode, so this runs at first composition and on every change. It asks only on
    // API 33 and above, where POST_NOTIFICATIONS is a runtime permission, and only once
    // authenticated.
    LaunchedEffect(uiState.authMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && uiState.authMode == AuthMode.AUTHENTICATED) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    val snackbarHostState = remember { SnackbarHostState() }
    // The scope is tied to this composition, and coroutines launched in it are cancelled when
    // SpringAppRoot leaves composition.
    val scope = rememberCoroutineScope()
    val rawMessage = uiState.snackbarMessage
    // msg is null whenever there is no pending message, which is what the snackbar effect checks.
    val msg = rawMessage?.let { localizedUiText(it) }
    // This is resolved during composition because the onUpdate lambda further down is not
    // composable and cannot localize text itself.
    val noBrowserMessage = localizedUiText("No browser is available to download the update.")
    val activity = LocalActivity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentRoute = navBackStackEntry?.destination?.route
    // A typed route string equals the class qualified name only while HomeRoute takes no arguments
    // and keeps its default serial name.
    val onHomeRoute = currentRoute == HomeRoute::class.qualifiedName
    // Keyed on the owner and the view model. If either changes, onDispose removes the old observer
    // before a new one is added, so events are never handled twice.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            viewModel.setAppInForeground(event.targetState.isAtLeast(Lifecycle.State.STARTED))
            if (event == Lifecycle.Event.ON_START) {
                // addObserver replays events up to the current state, so this forced refresh also
                // runs once right after registration, not only on later returns to the foreground.
                viewModel.refreshVisibleHomeDataIfStale(force = true)
            }
            if (event == Lifecycle.Event.ON_PAUSE) {
                // Each pause forces an update check, so the manifest is fresh for the dialog
                // further down.
                viewModel.refreshAppUpdate(force = true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Reruns whenever the user lands on home or switches feed tab or bottom destination. It is not
    // forced, so the view model decides whether the data is stale.
    LaunchedEffect(onHomeRoute, uiState.homeFeedTab, uiState.bottomDestination) {
        if (onHomeRoute) viewModel.refreshVisibleHomeDataIfStale()
    }
    // The optional callback is forwarded to launchGoogleSignIn. The splash passes null, and
    // LoginScreen supplies its own.
    val beginGoogleSignIn: ((() -> Unit)?) -> Unit = { onAuthenticated ->
        viewModel.beginGoogleSignIn()
        if (activity == null) {
            // With no activity there is nothing to launch from, so a Failed result goes through
            // the same loginWithGoogle path a real attempt would use.
            viewModel.loginWithGoogle(GoogleCredentialResult.Failed("Activity unavailable"))
        } else {
            scope.launch {
                launchGoogleSignIn(activity, viewModel, onAuthenticated)
            }
        }
    }
    // This is separate from the permission effect but uses the same key, so the token is synced
    // each time authMode becomes AUTHENTICATED.
    LaunchedEffect(uiState.authMode) {
        if (uiState.authMode == AuthMode.AUTHENTICATED) {
            viewModel.syncFcmToken()
        }
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. If a new message changes the keys first, the effect is cancelled, which
    // dismisses the old snackbar and skips its clearMessage. After clearMessage the key goes back
    // to null, so a repeat of the same text shows again.
    LaunchedEffect(rawMessage, msg) {
        if (msg != null) {
            snackbarHostState.showSnackbar(msg)
            viewModel.clearMessage()
        }
    }
    LaunchedEffect(deepLinkUri, uiState.splashVisible) {
        val targetUri = deepLinkUri ?: return@LaunchedEffect
        // The link stays pending while the splash is up. When splashVisible turns false, the key
        // change reruns this effect.
        if (uiState.splashVisible) return@LaunchedEffect
        // Host and path are joined for keyword matching. For a link with host "cast" and path
        // "/abc", segments is "cast/abc", castId falls back to lastPathSegment "abc", and talkId
        // and liveId stay null.
        val segments = targetUri.host.orEmpty() + targetUri.path.orEmpty()
        val fromHost = segments.lowercase()
        // An explicit query parameter always wins over the value taken from the path.
        val castId = targetUri.getQueryParameter("cast_id") ?: if (fromHost.contains("cast")) targetUri.lastPathSegment else null
        val talkId = targetUri.getQueryParameter("talk_id") ?: if (fromHost.contains("talk")) targetUri.lastPathSegment else null
        val liveId = targetUri.getQueryParameter("live_id") ?: if (fromHost.contains("live")) targetUri.lastPathSegment else null
        val userId = targetUri.getQueryParameter("user_id")
        val notificationId = targetUri.getQueryParameter("notification_id")
        val targetType = targetUri.getQueryParameter("target_type")
        val targetId = targetUri.getQueryParameter("target_id")
        val tabValue = targetUri.getQueryParameter("tab")
        // The notification is marked read before routing, whichever branch below matches.
        if (!notificationId.isNullOrBlank()) {
            viewModel.markNotificationRead(notificationId)
        }
        when {
            targetType.equals("CAST", true) && !targetId.isNullOrBlank() -> navController.navigate(CastDetailRoute(targetId))
            targetType.equals("TALK", true) && !targetId.isNullOrBlank() -> navController.navigate(TalkDetailRoute(targetId))
            targetType.equals("LIVE", true) && !targetId.isNullOrBlank() -> openLiveRoom(targetId)
            targetType.equals("PROFILE", true) && !targetId.isNullOrBlank() -> navController.navigate(ProfileRoute(targetId))
            targetType.equals("FANBOARD", true) && !targetId.isNullOrBlank() -> navController.navigate(FanBoardRoute(targetId))
            !castId.isNullOrBlank() -> navController.navigate(CastDetailRoute(castId))
            !talkId.isNullOrBlank() -> navController.navigate(TalkDetailRoute(talkId))
            !liveId.isNullOrBlank() -> openLiveRoom(liveId)
            !userId.isNullOrBlank() -> navController.navigate(ProfileRoute(userId))
            tabValue.equals("cast", true) -> viewModel.selectHomeTab(HomeFeedTab.CAST)
            tabValue.equals("talk", true) -> viewModel.selectHomeTab(HomeFeedTab.TALK)
        }
        // This runs even when no branch matched, so an unrecognised link is dropped rather than
        // kept pending.
        onConsumeDeepLink()
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Routes are composed here without their own view models. Every destination receives the
        // root viewModel instance.
        NavHost(
            navController = navController,
            startDestination = HomeRoute,
            modifier = Modifier.fillMaxSize()
        ) {
            composable<HomeRoute> {
                HomeScreen(
                    onNavigateToProfile = { navController.navigate(ProfileRoute(it)) },
                    onNavigateToRoom = openLiveRoom,
                    navController = navController,
                )
            }
            composable<LiveRoomRoute>(
                // Instant present and dismiss for the live room
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) { backStackEntry ->
                val route: LiveRoomRoute = backStackEntry.toRoute()
                // onExit does not pop the route. It minimizes the current room, or clears the
                // active room if there is none, and then sends the whole task to the background.
                // LiveRoomRoute stays on the back stack.
                SpringLiveRoomPage(
                    roomId = route.roomId,
                    model = viewModel,
                    onExit = {
                        val currentRoomId = viewModel.uiState.value.currentLiveRoom?.id
                        if (currentRoomId != null) {
                            viewModel.minimizeCurrentLiveRoom(currentRoomId)
                        } else {
                            viewModel.clearActiveLiveRoom()
                        }
                        activity?.moveTaskToBack(true)
                    }
                )
            }
            composable<AddLiveRoute> {
                // Several screens get switchingProfile, which is true while loadingProfileId
                // equals the user's own profile id.
                CreateRoomRoute(
                    model = viewModel,
                    onBack = { navController.popBackStack() },
                    onRoomCreated = openLiveRoom,
                    switchingProfile = uiState.loadingProfileId == uiState.myProfile.id,
                )
            }
            composable<CastDetailRoute> {
                CastDetailScreen(
                    model = viewModel,
                    onBack = { navController.popBackStack() },
                    onNavigateToProfile = { navController.navigate(ProfileRoute(it)) },
                    onLoginRequired = { navController.navigate(LoginRoute) },
                    switchingProfile = uiState.loadingProfileId == uiState.myProfile.id,
                )
            }
            composable<AddCastRoute> {
            // createCast returns the new id right away. AddCast is popped before the detail route
            // is pushed, so Back from the detail skips the finished form.
            AddCastScreen(
                onBack = { navController.popBackStack() },
                onSubmit = { url, title, desc, guestId -> 
                    val id = viewModel.createCast(url, title, desc, guestId)
                    navController.popBackStack() // Pop AddCast
                    navController.navigate(CastDetailRoute(id)) 
                },
                taggableUsers = uiState.users,
                currentUserId = uiState.myProfile.id
            )
            }
            composable<TalkDetailRoute> {
                TalkDetailScreen(
                    model = viewModel,
                    onBack = { navController.popBackStack() },
                    onNavigateToProfile = { navController.navigate(ProfileRoute(it)) },
                    onLoginRequired = { navController.navigate(LoginRoute) },
                    switchingProfile = uiState.loadingProfileId == uiState.myProfile.id,
                )
            }
            composable<AddTalkRoute> {
                // This follows the same pop-then-push order as AddCast, so Back from the new talk
                // returns to the screen that opened the form.
                AddTalkScreen(
                    onBack = { navController.popBackStack() },
                    onSubmit = { title, text, bgColor, expDays, guestId, attachment, keepView, restrictNick ->
                        val newTalkId = viewModel.createTalk(title, text, bgColor, expDays, guestId, attachment, keepView, restrictNick)
                        navController.popBackStack() // Pop AddTalk
                        navController.navigate(TalkDetailRoute(newTalkId))
                    }
                )
            }
            composable<SearchRoute> {
                // Search reaches profiles, rooms, casts and talks through the same shared
                // navigation lambdas as the other screens.
                SearchScreen(model = viewModel, onNavigateToProfile = { navController.navigate(ProfileRoute(it)) }, onNavigateToRoom = openLiveRoom, onNavigateToCast = { navController.navigate(CastDetailRoute(it)) }, onNavigateToTalk = { navController.navigate(TalkDetailRoute(it)) }, navController = navController)
            }
            composable<RankingRoute> {
                RankingScreen(model = viewModel, onBack = { navController.popBackStack() }, onNavigateToProfile = { navController.navigate(ProfileRoute(it)) }, switchingProfile = uiState.loadingProfileId == uiState.myProfile.id)
            }
            composable<ProfileRoute> { backStackEntry ->
                val profileRoute: ProfileRoute = backStackEntry.toRoute()
                // The user id is taken from the typed route arguments of this back stack entry.
                val targetUserId = profileRoute.userId
                // Fetch other user data only when the target changes.
                LaunchedEffect(targetUserId) {
                    // Reading uiState.value inside the effect compares against the current own id
                    // at launch time. The user's own profile is never fetched here.
                    if (targetUserId != viewModel.uiState.value.myProfile.id) {
                        viewModel.fetchUserProfile(targetUserId, showLoading = false)
                    }
                }
                // For another user this stays null until uiState.users contains the id, so
                // ProfileScreen must accept a missing user.
                val user = if (targetUserId == uiState.myProfile.id) uiState.myProfile else uiState.users.find { it.id == targetUserId }
                val isCurrentUser = targetUserId == uiState.myProfile.id
                // Casts, talks and recordings are the shared lists from uiState, passed as they
                // are without filtering by targetUserId here.
                val userCastItems = uiState.casts
                val userTalkItems = uiState.talks
                val userLiveRecordings = uiState.liveRecordings
                val liveRecordingListLoading = uiState.isLoadingLiveRecordings
                val deletingRecordingRoomId = uiState.deletingLiveRecordingRoomId
                val deletingCastId = uiState.deletingCastId
                // The count comes from the fanBoards map keyed by user id, and is 0 when the user
                // has no entry.
                val userFanBoardCount = uiState.fanBoards[targetUserId]?.size ?: 0
                ProfileScreen(
                    user = user,
                    isCurrentUser = isCurrentUser,
                    userCastItems = userCastItems,
                    userTalkItems = userTalkItems,
                    userLiveRecordings = userLiveRecordings,
                    isLoadingLiveRecordings = liveRecordingListLoading,
                    deletingLiveRecordingRoomId = deletingRecordingRoomId,
                    deletingCastId = deletingCastId,
                    fanBoardCount = userFanBoardCount,
                    audioEngine = viewModel.audioEngine,
                    onBack = { navController.popBackStack() },
                    onFollow = { viewModel.followUser(targetUserId) },
                    onBlock = { viewModel.blockUser(targetUserId) },
                    onDirectMessage = { message, onResult -> viewModel.sendDirectMessage(targetUserId, message, onResult) },
                    onEditProfile = { navController.navigate(EditProfileRoute) },
                    onVoiceSettings = { navController.navigate(VoiceProfileRoute) },
                    onNavigateToFanBoard = { navController.navigate(FanBoardRoute(targetUserId)) },
                    onViewFollows = { isFollowers -> navController.navigate(FollowersRoute(targetUserId, isFollowers)) },
                    onNavigateToCast = { castId -> navController.navigate(CastDetailRoute(castId)) },
                    onNavigateToTalk = { talkId -> navController.navigate(TalkDetailRoute(talkId)) },
                    onNavigateToRoom = openLiveRoom,
                    onRankingClick = { navController.navigate(RankingRoute) },
                    onRefreshLiveRecordings = viewModel::refreshLiveRecordings,
                    onLoadMoreCasts = viewModel::loadMoreCasts,
                    onLoadMoreTalks = viewModel::loadMoreTalks,
                    onDeleteLiveRecording = viewModel::deleteLiveRecording,
                    onDeleteCast = viewModel::deleteCast,
                )
            }
            composable<EditProfileRoute> {
                // Edit profile works directly on the shared view model and only needs a back
                // action.
                EditProfileScreen(model = viewModel, onBack = { navController.popBackStack() })
            }
            composable<VoiceProfileRoute> {
                // Voice tests and saves go straight to view model methods, using the shared
                // audioEngine.
                VoiceProfileScreen(
                    audioEngine = viewModel.audioEngine,
                    onBack = { navController.popBackStack() },
                    onTestVoice = viewModel::reportVoiceTest,
                    onSaveVoice = viewModel::updateVoiceProfile,
                )
            }
            composable<FanBoardRoute> {
                // Ban and message deletion are forwarded unchanged to the view model with their
                // ids.
                FanBoardScreen(model = viewModel, onBack = { navController.popBackStack() }, currentUserId = uiState.myProfile.id, currentUserProfile = uiState.myProfile, allUsers = uiState.users, audioEngine = viewModel.audioEngine, onNavigateToProfile = { navController.navigate(ProfileRoute(it)) }, onBan = { id, dur -> viewModel.banUser(id, dur) }, onDeleteMessage = { msgId, boardId -> viewModel.deleteFanBoardMessage(msgId, boardId) })
            }
            composable<FollowersRoute> {
                // Followers share the same profile and room navigation as the other list screens.
                FollowersScreen(model = viewModel, onBack = { navController.popBackStack() }, onNavigateToProfile = { navController.navigate(ProfileRoute(it)) }, onNavigateToRoom = openLiveRoom, switchingProfile = uiState.loadingProfileId == uiState.myProfile.id)
            }
            composable<StoreRoute> {
                StoreScreen(onBack = { navController.popBackStack() }, switchingProfile = uiState.loadingProfileId == uiState.myProfile.id)
            }
            composable<ExchangeRoute> {
                ExchangeScreen(onBack = { navController.popBackStack() })
            }
            composable<NotificationsRoute> {
                // Notifications get the navController as well as the per-target navigation
                // lambdas.
                NotificationsScreen(model = viewModel, onBack = { navController.popBackStack() }, onNavigateToProfile = { navController.navigate(ProfileRoute(it)) }, onNavigateToRoom = openLiveRoom, onNavigateToCast = { navController.navigate(CastDetailRoute(it)) }, onNavigateToTalk = { navController.navigate(TalkDetailRoute(it)) }, switchingProfile = uiState.loadingProfileId == uiState.myProfile.id, navController = navController)
            }
            composable<SettingsRoute> {
                // Settings can open the email login route and receives the current authMode.
                SettingsScreen(model = viewModel, onBack = { navController.popBackStack() }, onOpenLegacyLogin = { navController.navigate(LegacyLoginRoute) }, authMode = uiState.authMode, switchingProfile = uiState.loadingProfileId == uiState.myProfile.id)
            }
            composable<LoginRoute> {
                // Google sign-in from this screen uses the shared beginGoogleSignIn, so it follows
                // the same activity check as the splash.
                LoginScreen(
                    onBack = { navController.popBackStack() },
                    onLaunchGoogle = beginGoogleSignIn,
                    switchingProfile = uiState.loadingProfileId == uiState.myProfile.id,
                )
            }
            composable<LegacyLoginRoute> {
                CustomLoginScreen(
                    true,
                    onBack = { navController.popBackStack() },
                    onOpenUserAgreement = { url -> navController.popBackStack() },
                    onLogin = { identifier, password, username, isRegister, done ->
                        if (isRegister) viewModel.registerBackend(identifier, password, username, done)
                        else viewModel.loginBackend(identifier, password, done, true)
                    }
                )
            }
            composable<OnboardingRoute> {
                SpringOnboardingPage(
                    model = viewModel,
                    onNavigateToProfile = { navController.navigate(ProfileRoute(it)) },
                    onNavigateToRoom = openLiveRoom,
                    onFinished = {
                        viewModel.dismissIntroAfterLogin(AuthMode.AUTHENTICATED)
                        navController.popBackStack()
                    },
                    switchingProfile = uiState.loadingProfileId == uiState.myProfile.id,
                )
            }
        }
        // Mini-player for a minimized live room, hidden on the home route and during the splash.
        val minimizedRoomId = uiState.minimizedLiveRoomId
        // The bar shows only off the home route and after the splash. If the minimized id is
        // missing from liveRooms, miniRoom is null and nothing is drawn.
        if (!onHomeRoute && uiState.splashVisible.not()) {
            val miniRoom = minimizedRoomId?.let { id -> uiState.liveRooms.find { it.id == id } }
            miniRoom?.let {
                LiveMiniPlayerBar(
                    room = it,
                    onClose = if (it.djId != uiState.myProfile.id) { { viewModel.leaveRoom(it) } } else null,
                    onOpen = { openLiveRoom(it.id) },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                )
            }
        }
        // The splash is drawn after the NavHost and mini-player, so it covers them while visible.
        if (uiState.splashVisible) {
            SplashOverlay(
                animationStep = uiState.splashAnimationStep,
                alpha = uiState.splashAlpha,
                showIntroLoginSheet = uiState.showIntroLoginSheet,
                isGoogleSignInLoading = uiState.isGoogleSignInLoading,
                requiresGoogleReauthentication = uiState.requiresGoogleReauthentication,
                showWelcomeText = true,
                showBrandLogo = true,
                onGoogle = { beginGoogleSignIn(null) },
                onEmailLogin = {
                    viewModel.openEmailLogin()
                    navController.navigate(LegacyLoginRoute)
                },
                onOnboarding = {
                    viewModel.dismissIntroAfterLogin(AuthMode.SKIPPED)
                    navController.navigate(OnboardingRoute)
                },
                onSkip = {
                    viewModel.dismissIntroAfterLogin(AuthMode.SKIPPED)
                },
            )
        }
        // The username dialog has no dismiss callback. It stays until isUsernameSetupRequired
        // turns false.
        if (uiState.isLoggedIn && uiState.isUsernameSetupRequired) {
            UsernameSetupDialog(
                isSaving = uiState.isUsernameSaving,
                error = uiState.usernameError,
                onConfirm = viewModel::setUsernameOnce,
            )
        }
        // The dialog is hidden during the splash and for the dismissed versionCode. A manifest
        // with a different versionCode shows it again.
        uiState.appUpdateManifest?.let { manifest ->
            if (uiState.splashVisible || uiState.dismissedAppUpdateVersionCode == manifest.versionCode) return@let
            AppUpdateDialog(
                manifest = manifest,
                onDismiss = viewModel::dismissAppUpdate,
                onUpdate = {
                    if (activity == null || !launchAppUpdateDownload(activity, manifest.effectiveDownloadUrl).getOrDefault(false)) {
                        scope.launch { snackbarHostState.showSnackbar(noBrowserMessage) }
                    }
                }
            )
        }
        // The host is declared last so snackbars draw above every overlay, 80dp above the
        // navigation bar.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 80.dp)
        )
    }
}
