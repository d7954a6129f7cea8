/*
 * Renders several navigation destinations of the app. Each reads the shared SpringUiState through
 * a State, passes parts of it into a screen, and turns that screen's callbacks into
 * SpringViewModel calls or NavHostController navigations. Destinations that receive a
 * NavBackStackEntry decode their typed route with toRoute to learn whose data to show. Loads are
 * started in LaunchedEffect so they run when the destination enters composition rather than on
 * every recomposition. As extensions on AnimatedContentScope, these functions are called from
 * inside a navigation host's composable blocks.
 */
package com.selbelia.spring

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.selbelia.spring.navigation.CastDetailRoute
import com.selbelia.spring.navigation.ChannelRoute
import com.selbelia.spring.navigation.EditProfileRoute
import com.selbelia.spring.navigation.FanBoardRoute
import com.selbelia.spring.navigation.MembershipRoute
import com.selbelia.spring.navigation.ProfileRoute
import com.selbelia.spring.navigation.SettingsRoute
import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.ui.screens.EditProfileScreen
import com.selbelia.spring.ui.screens.FanBoardScreen
import com.selbelia.spring.ui.screens.ProfileScreen
import com.selbelia.spring.ui.screens.RankingScreen
import com.selbelia.spring.ui.screens.SearchScreen
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel

@Composable
private fun AnimatedContentScope.SearchDestination(
    navController: androidx.navigation.NavHostController,
    viewModel: SpringViewModel,
    uiState: androidx.compose.runtime.State<SpringUiState>,
    onPlayVoice: (String) -> Unit,
) {
    // The `by` delegate reads uiState.value during composition, so every new SpringUiState
    // recomposes the search screen with fresh data.
    val state by uiState
    SearchScreen(
        state = state,
        onNavigateBack = { navController.popBackStack() },
        onLoadReviews = viewModel::loadReviews,
        onLoadTrendingReviews = viewModel::loadTrendingReviews,
        onNavigateToProfile = { uid -> navController.navigate(ProfileRoute(uid)) },
        onPlayVoice = onPlayVoice,
        onNavigateToVoiceCast = { castId -> navController.navigate(CastDetailRoute(castId)) },
        onNavigateToTalk = { talkId -> navController.navigate(TalkDetailRoute(talkId)) }
    )
}

@Composable
private fun AnimatedContentScope.RankingDestination(
    viewModel: SpringViewModel,
    navController: androidx.navigation.NavHostController,
    uiState: androidx.compose.runtime.State<SpringUiState>,
) {
    // Keyed on Unit, this load runs once each time the destination enters composition and not on
    // recompositions. Later reloads happen only through onRefresh.
    LaunchedEffect(Unit) { viewModel.loadWeeklyRankings() }
    val state by uiState
    
    RankingScreen(
        rankings = state.weeklyRankings,
        isLoading = state.isLoadingWeeklyRankings,
        rankingError = state.weeklyRankingError,
        language = state.language,
        onRefresh = viewModel::loadWeeklyRankings,
        onBack = { navController.popBackStack() },
        onNavigateToProfile = { uid -> navController.navigate(ProfileRoute(uid)) }
    )
}

@Composable
private fun AnimatedContentScope.ProfileDestination(
    navController: androidx.navigation.NavHostController,
    viewModel: SpringViewModel,
    uiState: androidx.compose.runtime.State<SpringUiState>,
    entry: NavBackStackEntry,
    onPlayVoice: (String, String) -> Unit,
) {
    // toRoute decodes the ProfileRoute arguments kept in this back stack entry. route.userId
    // drives every lookup and action below.
    val route = entry.toRoute<ProfileRoute>()
    val state by uiState
    // userProfile is null when the id is not among state.users. Block and unblock both call
    // toggleBlockUser, so the current state decides which way it flips. Starting a chat first
    // resolves a DM channel id asynchronously, then navigates with popUpTo the graph's start
    // destination (saving state), launchSingleTop and restoreState. The channel therefore replaces
    // the profile stack instead of piling onto it.
    ProfileScreen(
        userProfile = state.users.find { it.id == route.userId },
        allVoiceCasts = state.voices,
        allVoiceTalks = state.channelVideos,
        allUsers = state.users,
        isMyProfile = route.userId == state.myProfile.id,
        currentUserId = state.myProfile.id,
        language = state.language,
        onNavigateBack = { navController.popBackStack() },
        onFollowClick = { viewModel.toggleFollow(route.userId) },
        onBlockClick = { viewModel.toggleBlockUser(route.userId) },
        onUnblockClick = { viewModel.toggleBlockUser(route.userId) },
        onShareClick = { },
        onStartChat = {
            viewModel.findOrCreateDmChannel(route.userId) { channelId ->
                navController.navigate(ChannelRoute(channelId, true)) { popUpTo(navController.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true }
            }
        },
        onSendGift = { gift ->
            viewModel.buyVbuxgift(gift) { success ->
                if (success) {
                    // The gift message and toast follow only a successful purchase. When
                    // buyVbuxgift reports false, nothing is sent or shown.
                    viewModel.sendGiftMessage(route.userId, gift)
                    viewModel.showToast("🎁 ${gift.emoji} ${gift.name} 선물 완료! Sent!")
                }
            }
        },
        onRateVoice = { trait, onComplete ->
            viewModel.rateUserVoice(route.userId, trait, onComplete)
        },
        onNavigateToSettings = { navController.navigate(SettingsRoute) },
        onNavigateToMembership = { navController.navigate(MembershipRoute) },
        onThemeToggle = { viewModel.toggleTheme() },
        isDarkTheme = state.myProfile.isDarkTheme,
        onEditProfile = { navController.navigate(EditProfileRoute) },
        onNavigateToCastDetail = { castId -> navController.navigate(CastDetailRoute(castId)) },
        onNavigateToTalkDetail = { talkId -> navController.navigate(TalkDetailRoute(talkId)) },
        onNavigateToProfile = { id -> navController.navigate(ProfileRoute(id)) },
        onNavigateToFanBoard = { navController.navigate(FanBoardRoute(it)) }
    )
}

@Composable
private fun AnimatedContentScope.EditProfileDestination(
    navController: androidx.navigation.NavHostController,
    viewModel: SpringViewModel,
    uiState: androidx.compose.runtime.State<SpringUiState>,
) {
    val state by uiState
    // Saving hands the edited profile straight to saveMyProfile. Leaving the screen is a separate
    // popBackStack through onNavigateBack.
    EditProfileScreen(
        myProfile = state.myProfile,
        onNavigateBack = { navController.popBackStack() },
        onSave = viewModel::saveMyProfile
    )
}

@Composable
private fun AnimatedContentScope.FanDestination(
    viewModel: SpringViewModel,
    navController: androidx.navigation.NavHostController,
    uiState: androidx.compose.runtime.State<SpringUiState>,
    entry: NavBackStackEntry,
) {
    // The FanBoardRoute argument identifies whose board is shown. Posting and deleting are both
    // scoped to this same userId.
    val route = entry.toRoute<FanBoardRoute>()
    // The own board shows myProfile; any other board looks its owner up among the known users.
    val user = if (route.userId == uiState.value.myProfile.id) uiState.value.myProfile else uiState.value.users.find { it.id == route.userId }
    // Keyed on route.userId, so opening a different owner's board reloads its messages. Until
    // fanBoards gains that key, the screen gets an empty list.
    LaunchedEffect(route.userId) { viewModel.loadFanBoardMessages(route.userId) }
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
