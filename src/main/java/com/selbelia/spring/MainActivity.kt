/*
 * Hosts the whole Compose UI: it reads uiState from SpringViewModel, provides a configuration
 * localized to state.language, and renders SpringAppRoot inside SpringTheme. Deep-link URIs from
 * the launch intent and from later intents are kept in pendingDeepLinkUri, handed to SpringAppRoot
 * and cleared through onDeepLinkConsumed. LiveRealtimeKitActivityHolder is attached in onCreate
 * and detached in onDestroy, so the holder is paired with this activity for its lifetime.
 */
package com.selbelia.spring

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.selbelia.spring.data.ApiAppUpdateManifest
import com.selbelia.spring.data.GoogleCredentialResult
import com.selbelia.spring.data.LiveRealtimeKitActivityHolder
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.HomeFeedTab
import com.selbelia.spring.model.LiveRoom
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
import com.selbelia.spring.ui.components.LocalAppLanguage
import com.selbelia.spring.ui.components.localizedResource
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.screens.AddTalkScreen
import com.selbelia.spring.ui.screens.CustomLoginScreen
import com.selbelia.spring.ui.screens.EditProfileScreen
import com.selbelia.spring.ui.screens.ExchangeScreen
import com.selbelia.spring.ui.screens.FanBoardScreen
import com.selbelia.spring.ui.screens.FollowersScreen
import com.selbelia.spring.ui.screens.GoogleSignInScreen
import com.selbelia.spring.ui.screens.LiveMiniPlayerBar
import com.selbelia.spring.ui.screens.NotificationsScreen
import com.selbelia.spring.ui.screens.ProfileScreen
import com.selbelia.spring.ui.screens.RankingScreen
import com.selbelia.spring.ui.screens.SearchScreen
import com.selbelia.spring.ui.screens.SettingsScreen
import com.selbelia.spring.ui.screens.SplashOverlay
import com.selbelia.spring.ui.screens.StoreScreen
import com.selbelia.spring.ui.screens.UsernameSetupDialog
import com.selbelia.spring.ui.screens.VoiceProfileScreen
import com.selbelia.spring.ui.theme.SpringTheme
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a URI set in onNewIntent recomposes the content; null means no link is
     * waiting.
     */
    private var pendingDeepLinkUri by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LiveRealtimeKitActivityHolder.attach(this)
        enableEdgeToEdge()
        // Null when the app is launched without a URI.
        pendingDeepLinkUri = intent?.data
        setContent {
            val viewModel: SpringViewModel = viewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            val baseConfiguration = LocalConfiguration.current
            // Copy of the system configuration with the app's chosen locale applied
            val localizedConfiguration = remember(baseConfiguration, state.language) {
                // Works on a copy so the shared base configuration is never mutated.
                Configuration(baseConfiguration).apply {
                    val locale = Locale.forLanguageTag(state.language.localeTag)
                    setLocale(locale)
                    setLayoutDirection(locale)
                }
            }
            CompositionLocalProvider(
                LocalAppLanguage provides state.language,
                LocalConfiguration provides localizedConfiguration
            ) {
                SpringTheme(darkMode = false) {
                    SpringAppRoot(
                        deepLinkUri = pendingDeepLinkUri,
                        onConsumeDeepLink = { pendingDeepLinkUri = null },
                        viewModel = viewModel
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces any unconsumed URI; an intent without data clears it to null.
        pendingDeepLinkUri = intent.data
    }

    override fun onDestroy() {
        LiveRealtimeKitActivityHolder.detach(this)
        super.onDestroy()
    }
}

/*
 * SpringAppRoot builds the whole app UI: one NavHost of typed routes, with overlays stacked in a
 * Box (mini-player, splash, username dialog, update dialog, snackbar). Every screen shares the
 * same SpringViewModel and reads from one uiState collected here. Screen callbacks either call
 * view model methods or push and pop routes on the shared navController. Side effects run in keyed
 * effects: the notification permission request, FCM token sync, snackbar display, lifecycle-driven
 * refreshes, and deep link routing, which waits for the splash to close. Box children draw in
 * order, so each later overlay covers the earlier ones.
 */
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
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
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
            viewModel.setAppForeground(event.targetState.isAtLeast(Lifecycle.State.STARTED))
            if (event == Lifecycle.Event.ON_START) {
                // addObserver replays events up to the current state, so this forced refresh also
                // runs once right after registration, not only on later returns to the foreground.
                viewModel.refreshVisibleHomeDataIfStale()
            }
            if (event == Lifecycle.Event.ON_PAUSE) {
                // Each pause forces an update check, so the manifest is fresh for the dialog
                // further down.
                viewModel.checkForAppUpdate()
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
    // the Google sign-in route supplies its own.
    val beginGoogleSignIn: ((() -> Unit)?) -> Unit = { onAuthenticated ->
        viewModel.beginGoogleSignIn()
        if (activity == null) {
            // With no activity there is nothing to launch from, so a Failed result goes through
            // the same loginWithGoogle path a real attempt would use.
            viewModel.loginWithGoogle(GoogleCredentialResult.Failed("Activity unavailable"), null)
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
            ) {
                liveRoomDestination(viewModel, navController, activity, scope, uiStateHolder, it)
            }
            composable<AddLiveRoute> {
                addLiveDestination(viewModel, navController, openLiveRoom, uiStateHolder, this, it)
            }
            composable<CastDetailRoute> {
                castDetailDestination(viewModel, navController, uiStateHolder, this, it)
            }
            composable<AddCastRoute> {
                addCastScreenContent(viewModel, navController, uiStateHolder, this, it)
            }
            composable<TalkDetailRoute> {
                talkDetailScreenContent(viewModel, navController, uiStateHolder, this, it)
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
                RankingDestination(viewModel, navController, uiStateHolder)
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
                        viewModel.loadPublicProfile(targetUserId)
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
                    onFollow = { viewModel.toggleFollow(targetUserId) },
                    onBlock = { viewModel.toggleBlockUser(targetUserId) },
                    onDirectMessage = { message, onResult -> viewModel.postFanBoardMessage(targetUserId, message, null, true); onResult(true) },
                    onEditProfile = { navController.navigate(EditProfileRoute) },
                    onVoiceSettings = { navController.navigate(VoiceProfileRoute) },
                    onNavigateToFanBoard = { navController.navigate(FanBoardRoute(targetUserId)) },
                    onViewFollows = { isFollowers -> navController.navigate(FollowersRoute(targetUserId, isFollowers)) },
                    onNavigateToCast = { castId -> navController.navigate(CastDetailRoute(castId)) },
                    onNavigateToTalk = { talkId -> navController.navigate(TalkDetailRoute(talkId)) },
                    onNavigateToRoom = openLiveRoom,
                    onRankingClick = { navController.navigate(RankingRoute) },
                    onRefreshLiveRecordings = viewModel::refreshLiveRecordings,
                    // No view model member pages a profile's casts or talks yet.
                    onLoadMoreCasts = {},
                    onLoadMoreTalks = {},
                    onDeleteLiveRecording = viewModel::deleteLiveRecording,
                    onDeleteCast = viewModel::deleteCast,
                    onRateVoice = { trait, onComplete -> viewModel.rateUserVoice(targetUserId, trait, onComplete) },
                    onDownloadLiveRecording = viewModel::downloadLiveRecording,
                )
            }
            composable<EditProfileRoute> {
                EditProfileDestination(navController, viewModel, uiStateHolder)
            }
            composable<VoiceProfileRoute> {
                // Voice tests and saves go straight to view model methods, using the shared
                // audioEngine.
                VoiceProfileScreen(
                    audioEngine = viewModel.audioEngine,
                    onBack = { navController.popBackStack() },
                    onTestVoice = {}, // no view model member reports a voice test
                    onSaveVoice = viewModel::saveVoiceProfile,
                )
            }
            composable<FanBoardRoute> {
                FanDestination(viewModel, navController, uiStateHolder, it)
            }
            composable<FollowersRoute> {
                followersDestination(viewModel, navController, openLiveRoom, uiStateHolder, this, it)
            }
            composable<StoreRoute> {
                storeDestination(navController, uiStateHolder, this, it)
            }
            composable<ExchangeRoute> {
                ExchangeScreen(onBack = { navController.popBackStack() })
            }
            composable<NotificationsRoute> {
                notificationsDestination(viewModel, navController, openLiveRoom, uiStateHolder, this, it)
            }
            composable<SettingsRoute> {
                // Settings can open the email login route and receives the current authMode.
                SettingsScreen(model = viewModel, onBack = { navController.popBackStack() }, onOpenLegacyLogin = { navController.navigate(LegacyLoginRoute) }, authMode = uiState.authMode, switchingProfile = false /* no state field tracks a profile switch */)
            }
            composable<LoginRoute> {
                // Google sign-in from this screen uses the shared beginGoogleSignIn, so it follows
                // the same activity check as the splash.
                googleSignInDestination(navController, beginGoogleSignIn, uiStateHolder, it)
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
                onboardingDestination(viewModel, navController, { liveId -> liveId?.let(openLiveRoom) }, uiStateHolder, it, beginGoogleSignIn)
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
                    onClose = if (it.djId != uiState.myProfile.id) { { closeLiveRoomListener(viewModel, it) } } else null,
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
                onUpdate = { startApkDownload(activity, manifest, scope, snackbarHostState, noBrowserMessage) }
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

/*
 * Renders several navigation destinations of the app. Each reads the shared SpringUiState through
 * a State, passes parts of it into a screen, and turns that screen's callbacks into
 * SpringViewModel calls or NavHostController navigations. Destinations that receive a
 * NavBackStackEntry decode their typed route with toRoute to learn whose data to show. Loads are
 * started in LaunchedEffect so they run when the destination enters composition rather than on
 * every recomposition. As extensions on AnimatedContentScope, these functions are called from
 * inside a navigation host's composable blocks.
 */
@Composable
private fun AnimatedContentScope.RankingDestination(
    viewModel: SpringViewModel,
    navController: NavHostController,
    uiState: State<SpringUiState>,
) {
    // Keyed on Unit, this load runs once each time the destination enters composition and not on
    // recompositions. Later reloads happen only through onRefresh.
    LaunchedEffect(Unit) { viewModel.refreshWeeklyRankings() }
    val state by uiState
    
    RankingScreen(
        rankings = state.weeklyRankings,
        isLoading = state.isLoadingWeeklyRankings,
        rankingError = state.weeklyRankingError,
        language = state.language,
        onRefresh = viewModel::refreshWeeklyRankings,
        onBack = { navController.popBackStack() },
        onNavigateToProfile = { uid -> navController.navigate(ProfileRoute(uid)) }
    )
}



@Composable
private fun AnimatedContentScope.EditProfileDestination(
    navController: NavHostController,
    viewModel: SpringViewModel,
    uiState: State<SpringUiState>,
) {
    val state by uiState
    // Saving hands the edited profile straight to updateMyProfile. Leaving the screen is a separate
    // popBackStack through onNavigateBack.
    EditProfileScreen(
        myProfile = state.myProfile,
        onNavigateBack = { navController.popBackStack() },
        onSave = viewModel::updateMyProfile
    )
}

@Composable
private fun AnimatedContentScope.FanDestination(
    viewModel: SpringViewModel,
    navController: NavHostController,
    uiState: State<SpringUiState>,
    entry: NavBackStackEntry,
) {
    // The FanBoardRoute argument identifies whose board is shown. Posting and deleting are both
    // scoped to this same userId.
    val route = entry.toRoute<FanBoardRoute>()
    // The own board shows myProfile; any other board looks its owner up among the known users.
    val user = if (route.userId == uiState.value.myProfile.id) uiState.value.myProfile else uiState.value.users.find { it.id == route.userId }
    // Keyed on route.userId, so opening a different owner's board reloads its messages. Until
    // fanBoards gains that key, the screen gets an empty list.
    LaunchedEffect(route.userId) { viewModel.refreshFanBoard(route.userId) }
    // This destination reads uiState.value directly rather than through a delegate. Reading it
    // during composition still subscribes to updates, so new messages or profile changes recompose
    // the board.
    FanBoardScreen(
        targetUser = user,
        isMyBoard = route.userId == uiState.value.myProfile.id,
        messages = uiState.value.fanBoards[route.userId] ?: emptyList(),
        onNavigateBack = { navController.popBackStack() },
        onPostMessage = { text, parentId, isSecret -> viewModel.postFanBoardMessage(route.userId, text, parentId, isSecret) },
        onDeleteMessage = { msgId -> viewModel.deleteFanBoardMessage(route.userId, msgId) }
    )
}

/*
 * Composable bodies for four navigation destinations, each fed by the same SpringViewModel,
 * NavHostController and observed SpringUiState. Typed route arguments come from the back stack
 * entry, one-off loads run through LaunchedEffect, and screen data is read from
 * uiStateOf(state) on every recomposition. ViewModel method references are wrapped in
 * remember keyed on the model, so screens get the same callback instances until the model changes.
 */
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
        users = uiStateOf(state).connectionUsers,
        nextCursor = uiStateOf(state).connectionNextCursor,
        isLoading = uiStateOf(state).isDiscoveryLoading,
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
        uiState = uiStateOf(state),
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
        model.refreshNotifications()
    }
    // The click lambda is remembered with model, onLiveClick and controller as keys, so it is
    // rebuilt whenever any of the three captured values changes.
    NotificationsScreen(
        notifications = uiStateOf(state).notifications,
        nextCursor = uiStateOf(state).notificationNextCursor,
        isLoading = uiStateOf(state).isNotificationsLoading,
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
private fun AnimatedContentScope.googleSignInDestination(
    controller: NavHostController,
    onSignIn: (onSuccess: () -> Unit) -> Unit,
    state: State<SpringUiState>,
    entry: NavBackStackEntry
) {
    // Reading the loading flag during composition makes the screen recompose whenever it changes.
    val googleSignInLoading = uiStateOf(state).isGoogleSignInLoading
    // onSignIn gets a success callback, and the route pops itself only when that callback is
    // invoked.
    GoogleSignInScreen(
        isLoading = googleSignInLoading,
        onBack = { controller.popBackStack() },
        onRequestGoogleSignIn = {
            onSignIn { controller.popBackStack() }
        }
    )
}

@Composable
private fun AnimatedContentScope.onboardingDestination(
    model: SpringViewModel,
    controller: NavHostController,
    onSignIn: (String?) -> Unit,
    state: State<SpringUiState>,
    entry: NavBackStackEntry,
    onGoogleSignIn: ((() -> Unit)?) -> Unit,
) {
    val users = uiStateOf(state).users
    // Each success path records the auth mode before popping. onLoginStarted hands the mode it
    // receives straight to the view model.
    SpringOnboardingPage(
        model = model,
        users = users,
        onNavigateToProfile = { controller.navigate(ProfileRoute(it)) },
        onSkipSuccess = { model.dismissIntroAfterLogin(AuthMode.SKIPPED); controller.popBackStack() },
        onLoginStarted = model::dismissIntroAfterLogin,
        onLoginSuccess = {
            model.dismissIntroAfterLogin(AuthMode.AUTHENTICATED)
            controller.popBackStack()
        },
        onLoginSuccessWithLiveTarget = { targetLiveId ->
            model.dismissIntroAfterLogin(AuthMode.AUTHENTICATED)
            controller.popBackStack()
            onSignIn(targetLiveId)
        },
        onGoogleSignIn = onGoogleSignIn,
        onEmailLogin = { controller.navigate(LegacyLoginRoute) },
        switchingProfile = false /* no state field tracks a profile switch */,
    )
}

private fun closeLiveRoomListener(model: SpringViewModel, room: LiveRoom) {
    model.closeListenerLiveRoom(room.id)
}
private fun notifyRoomSelected(onSelect: (String?) -> Unit, room: LiveRoom) {
    onSelect(room.id)
}
private fun startApkDownload(
    activity: Activity?,
    manifest: ApiAppUpdateManifest,
    scope: CoroutineScope,
    state: SnackbarHostState,
    message: String
) {
    // A null activity makes this a silent no-op with no snackbar.
    try {
        activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(manifest.apkUrl)))
    } catch (_: ActivityNotFoundException) {
        // showSnackbar suspends, so it needs a coroutine launched in the caller's scope.
        scope.launch {
            state.showSnackbar(message)
        }
    }
}
@Composable
private fun AppUpdateDialog(
    manifest: ApiAppUpdateManifest,
    onDismiss: (Long) -> Unit,
    onUpdate: () -> Unit
) {
    // The Download button sits in the confirm slot and calls onUpdate. The Later button sits in the
    // dismiss slot and reports the manifest's versionCode.
    AlertDialog(
        // The dialog can only be closed through its buttons.
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onUpdate, content = UpdateDialogContent.updateDownloadLabel)
        },
        dismissButton = {
            TextButton(onClick = { onDismiss(manifest.versionCode) }, content = UpdateDialogContent.updateLaterLabel)
        },
        title = {
            Text(
                localizedResource(R.string.update_available_title, manifest.versionName),
                fontWeight = FontWeight.Bold
            )
        },
        text = UpdateDialogContent.updateAvailableMessage
    )
}
private fun navEntryOf(state: State<NavBackStackEntry?>) = state.value

/**
 * When called from a composable, this read subscribes it to later state changes.
 */
internal fun uiStateOf(state: State<SpringUiState>) = state.value
