/*
 * The home destination: the Live, Cast and Talk feed tabs with their toolbar, and the bottom bar
 * that switches between Home and My Info and opens the Create sheet, with the active player's bar
 * above it. It reads the activity's SpringViewModel, the same one SpringAppRoot uses.
 */
package com.selbelia.spring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.selbelia.spring.model.BottomNavDestination
import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.HomeFeedTab
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.navigation.AddCastRoute
import com.selbelia.spring.navigation.AddLiveRoute
import com.selbelia.spring.navigation.AddTalkRoute
import com.selbelia.spring.navigation.CastDetailRoute
import com.selbelia.spring.navigation.ExchangeRoute
import com.selbelia.spring.navigation.FollowersRoute
import com.selbelia.spring.navigation.LoginRoute
import com.selbelia.spring.navigation.NotificationsRoute
import com.selbelia.spring.navigation.RankingRoute
import com.selbelia.spring.navigation.SearchRoute
import com.selbelia.spring.navigation.SettingsRoute
import com.selbelia.spring.navigation.StoreRoute
import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.ui.components.UserAvatar
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.screens.CastFeedCard
import com.selbelia.spring.ui.screens.ComposableSingletonsHomeScreen
import com.selbelia.spring.ui.screens.LiveFeedDjChoiceItem
import com.selbelia.spring.ui.screens.LiveHomeCarousel
import com.selbelia.spring.ui.screens.LiveKeywordChipItem
import com.selbelia.spring.ui.screens.LiveRoomCardItem
import com.selbelia.spring.ui.screens.LiveRoomListCard
import com.selbelia.spring.ui.screens.LiveRoomTileItem
import com.selbelia.spring.ui.screens.TalkFeedItemContent
import com.selbelia.spring.ui.screens.TalkFeedItemContentType
import com.selbelia.spring.ui.screens.TalkFeedItemKey
import com.selbelia.spring.ui.screens.TalkFeedItemSpan
import com.selbelia.spring.ui.screens.activitySpringViewModel
import com.selbelia.spring.ui.theme.SpringDarkCard
import com.selbelia.spring.ui.theme.SpringSlate
import com.selbelia.spring.ui.theme.springCharcoal
import com.selbelia.spring.ui.theme.springYellow
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel

/**
 * Builds a Scaffold with a three-item NavigationBar and picks the page from
 * state.bottomDestination. The middle Create item never becomes selected; it only opens a sheet.
 * The sheet flag lives in remember, not in the model, so it resets whenever HomeScreen leaves
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onNavigateToProfile: (String) -> Unit,
    onNavigateToRoom: (String) -> Unit,
    navController: NavHostController,
) {
    val model = activitySpringViewModel()
    // state is a delegated local, so every use, including inside click lambdas, reads the latest
    // collected value. Collection runs only while the lifecycle is at least STARTED.
    val state by model.uiState.collectAsStateWithLifecycle()
    var showCreateSheet by remember { mutableStateOf(false) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The click only informs the model. The page switches when the new
                // bottomDestination comes back through uiState.
                NavigationBarItem(
                    selected = state.bottomDestination == BottomNavDestination.HOME,
                    onClick = { model.selectBottomDestination(BottomNavDestination.HOME) },
                    icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                    label = ComposableSingletonsHomeScreen.homeNavLabel,
                )
                // selected is always false, so tapping Create opens the sheet without changing
                // bottomDestination or the page behind it.
                NavigationBarItem(
                    selected = false,
                    onClick = { showCreateSheet = true },
                    icon = ComposableSingletonsHomeScreen.createNavIcon,
                    label = ComposableSingletonsHomeScreen.createNavLabel,
                )
                // Mirrors the Home item: it is highlighted only while bottomDestination is
                // MY_INFO.
                NavigationBarItem(
                    selected = state.bottomDestination == BottomNavDestination.MY_INFO,
                    onClick = { model.selectBottomDestination(BottomNavDestination.MY_INFO) },
                    icon = { Icon(Icons.Filled.Person, contentDescription = null) },
                    label = ComposableSingletonsHomeScreen.myInfoNavLabel,
                )
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (state.bottomDestination) {
                BottomNavDestination.HOME -> HomeFeeds(state, model, navController, onNavigateToProfile, onNavigateToRoom)
                BottomNavDestination.MY_INFO -> MyInfoPage(state, navController, onNavigateToProfile)
            }
            // The bar is a later child of the same Box, so it is drawn over the bottom of the
            // current page. It is absent whenever activePlayer is null.
            state.activePlayer?.let { ActivePlayerBar(it, model, navController, Modifier.align(Alignment.BottomCenter)) }
        }
    }
    // The sheet exists only while the flag is true. Swiping or tapping outside it sets the flag
    // back to false.
    if (showCreateSheet) {
        // Each choice closes the sheet before its route is pushed.
        ModalBottomSheet(onDismissRequest = { showCreateSheet = false }) {
            // isLoggedIn and myProfile are read when the choice is tapped, not when the sheet was
            // composed. A logged-out user goes straight to AddLiveRoute without a load.
            CreateChoice("Go Live", "Start a live radio broadcast or Fan Live room") {
                showCreateSheet = false
                // Followers are loaded first, for the creator's fan invitations.
                if (state.isLoggedIn) model.loadConnections(state.myProfile.id, false)
                navController.navigate(AddLiveRoute)
            }
            // Record Cast and Post Talk only close the sheet and push their route, with no model
            // call.
            CreateChoice("Record Cast", "Record or upload a 30s–60m audio episode") {
                showCreateSheet = false
                navController.navigate(AddCastRoute)
            }
            CreateChoice("Post Talk", "Share a prompt card & collect 30s voice replies") {
                showCreateSheet = false
                navController.navigate(AddTalkRoute)
            }
            // A Spacer has no size of its own. Padding of 16 dp on every side makes it 32 dp tall,
            // which is the gap left below the last choice.
            Spacer(Modifier.padding(16.dp))
        }
    }
}

/**
 * The active player's bar: title and creator, play/pause and close. A tap opens the cast's detail.
 */
@Composable
private fun ActivePlayerBar(player: ActivePlayerState, model: SpringViewModel, navController: NavHostController, modifier: Modifier) {
    // The padding comes before clickable, so the 12 dp margin around the card does not respond to
    // taps. The caller's modifier, which carries the bottom alignment, is applied first.
    Surface(
        modifier = modifier.fillMaxWidth().padding(12.dp).clickable {
            // Only cast content has a detail screen to return to.
            if (player.contentType == "CAST") {
                // itemId is passed as the cast id. A tap on a non-CAST player does nothing.
                navController.navigate(CastDetailRoute(player.itemId))
            }
        },
        shape = RoundedCornerShape(16.dp),
        color = SpringDarkCard,
        contentColor = Color.White,
    ) {
        // weight(1f) on the text column lets it take whatever width the two fixed-size buttons
        // leave, so long titles shrink instead of pushing the buttons off screen.
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // One line with an ellipsis keeps the bar at a fixed height for any title length.
                Text(player.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(player.creatorName, color = SpringSlate, maxLines = 1)
            }
            // clip comes before background, so the yellow fill is drawn as a circle. The icon
            // shows Pause while isPlaying is true, and the play icon otherwise.
            IconButton(onClick = TogglePlayerPlayPause(model), modifier = Modifier.clip(CircleShape).background(springYellow)) {
                if (player.isPlaying) Icon(Icons.Filled.Pause, contentDescription = "Pause", tint = springCharcoal)
                else ComposableSingletonsHomeScreen.playIcon()
            }
            // The close action comes from ClosePlayer(model). Only its content description is
            // localized here.
            IconButton(onClick = ClosePlayer(model)) {
                Icon(Icons.Filled.Close, contentDescription = localizedUiText("Close player"))
            }
        }
    }
}

/**
 * Both strings go through localizedUiText, so callers pass the untranslated text. The whole
 * ListItem is the click target.
 */
@Composable
private fun CreateChoice(title: String, description: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(localizedUiText(title), fontWeight = FontWeight.Bold) },
        supportingContent = { Text(localizedUiText(description)) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Lays out a header row with navigation icons, a tab row, and then the body for the selected
 * HomeFeedTab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeFeeds(
    state: SpringUiState,
    model: SpringViewModel,
    navController: NavHostController,
    onNavigateToProfile: (String) -> Unit,
    onNavigateToRoom: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) on the title pushes the three icon buttons to the end of the row.
            Text("Spring", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp).weight(1f))
            IconButton(onClick = { navController.navigate(RankingRoute) }, content = ComposableSingletonsHomeScreen.rankingsIcon)
            IconButton(onClick = { navController.navigate(SearchRoute) }, content = ComposableSingletonsHomeScreen.searchIcon)
            IconButton(onClick = { navController.navigate(NotificationsRoute) }) {
                // The unread count is recomputed on each recomposition. The badge appears only
                // when the count is above zero, so zero or a negative count shows a bare icon.
                val unread = state.getUnreadNotificationCount()
                BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }, content = ComposableSingletonsHomeScreen.notificationsIcon)
            }
        }
        // Tabs are emitted in HomeFeedTab.entries order, so the ordinal of the selected tab is
        // also its index in the row. For example, the third entry has ordinal 2 and highlights the
        // third tab.
        TabRow(selectedTabIndex = state.homeFeedTab.ordinal) {
            HomeFeedTab.entries.forEach { tab ->
                Tab(selected = state.homeFeedTab == tab, onClick = { model.selectHomeTab(tab) }, text = { Text(localizedUiText(tab.title)) })
            }
        }
        when (state.homeFeedTab) {
            // The spinner follows isRefreshingLiveFeed from state. A pull only calls
            // refreshLiveFeed, and the model decides when the spinner stops.
            HomeFeedTab.LIVE -> PullToRefreshBox(isRefreshing = state.isRefreshingLiveFeed, onRefresh = model::refreshLiveFeed) {
                LiveFeed(state, model, onNavigateToProfile, onNavigateToRoom)
            }
            // With no casts, the placeholder is the only item and items(0) adds nothing. Cast
            // items have no key, so they are tracked by position.
            HomeFeedTab.CAST -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                if (state.casts.isEmpty()) item(content = ComposableSingletonsHomeScreen.emptyFeedItem)
                items(state.casts.size) { index ->
                    CastFeedCard(state.casts[index], { navController.navigate(CastDetailRoute(it)) }, Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                }
            }
            HomeFeedTab.TALK -> {
                val talks = state.talks
                // An empty talk list uses a plain LazyColumn holding only the placeholder, instead
                // of an empty two-column grid.
                if (talks.isEmpty()) LazyColumn { item(content = ComposableSingletonsHomeScreen.emptyFeedItem) }
                else LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalItemSpacing = 8.dp,
                ) {
                    // Event banners take the full width; every other talk takes one lane.
                    items(
                        count = talks.size,
                        key = TalkFeedItemKey({ it.id }, talks),
                        contentType = TalkFeedItemContentType(talks),
                        span = TalkFeedItemSpan({ if (it.isEventBanner) StaggeredGridItemSpan.FullLine else StaggeredGridItemSpan.SingleLane }, talks),
                    ) { index ->
                        TalkFeedItemContent(talks, { navController.navigate(TalkDetailRoute(it)) })(this, index)
                    }
                }
            }
        }
    }
}

@Composable
private fun LiveFeed(
    state: SpringUiState,
    model: SpringViewModel,
    onNavigateToProfile: (String) -> Unit,
    onNavigateToRoom: (String) -> Unit,
) {
    // The lambda is rebuilt only when onNavigateToRoom changes, and it passes just the room id on.
    val onOpenLive: (LiveRoom) -> Unit = remember(onNavigateToRoom) { { room -> onNavigateToRoom(room.id) } }
    // The archive toggle is local to this composable and starts hidden. It is not part of the
    // model state.
    val showDjChoiceArchive = remember { mutableStateOf(false) }
    val rooms = state.liveRooms
    // "All" comes first, then each keyword the live rooms use, once.
    val keywords = listOf("All") + rooms.map { it.keyword }.filter { it.isNotBlank() }.distinct()
    // Exact string match on the selected keyword. If no room has that keyword, shownRooms is empty
    // and the placeholder is shown below.
    val shownRooms = if (state.selectedLiveKeyword == "All") rooms else rooms.filter { it.keyword == state.selectedLiveKeyword }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // The carousel is always the first item, even when there are no rooms, and it gets the
        // full unfiltered room list.
        item { LiveHomeCarousel(state.homeAnnouncements, rooms, state.language, onOpenLive) }
        // The Live now tiles appear only when rooms exist. They use every room, ignoring the
        // keyword filter.
        if (rooms.isNotEmpty()) {
            item { Text(localizedUiText("Live now"), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp)) }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(rooms.size, key = { "tile_" + rooms[it].id }) { LiveRoomTileItem(rooms, onOpenLive)(this, it) }
                }
            }
        }
        // The keyword chips are always shown. Their keys are the keyword strings themselves, which
        // the distinct step keeps unique for the room keywords.
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(keywords.size, key = { keywords[it] }) { LiveKeywordChipItem(keywords, state, model::selectLiveKeyword)(this, it) }
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(localizedUiText("Live Rooms"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Past choices is offered only when there is at least one DJ choice month. Each
                // tap flips the local archive flag.
                if (state.djChoiceMonths.isNotEmpty()) {
                    TextButton(onClick = { showDjChoiceArchive.value = !showDjChoiceArchive.value }) { Text(localizedUiText("Past choices")) }
                }
                // The icon shows the layout a tap switches to: the list icon while in grid mode,
                // and the grid icon otherwise.
                IconButton(onClick = model::toggleLiveGridMode) {
                    Icon(if (state.isLiveGridMode) Icons.Filled.ViewList else Icons.Filled.GridView, contentDescription = localizedUiText("Toggle grid or list view"))
                }
            }
        }
        // While the flag is set, a header and one item per DJ choice month are inserted before the
        // room cards. The flag is passed to each item as well.
        if (showDjChoiceArchive.value) {
            item { Text(localizedUiText("DJ Choice archive"), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp)) }
            items(state.djChoiceMonths.size) { LiveFeedDjChoiceItem(state.djChoiceMonths, state, onNavigateToRoom, onNavigateToProfile, showDjChoiceArchive)(this, it) }
        }
        // The placeholder covers both cases: no rooms at all, and no rooms matching the selected
        // keyword.
        if (shownRooms.isEmpty()) {
            item(content = ComposableSingletonsHomeScreen.emptyFeedItem)
        } else if (state.isLiveGridMode) {
            // The grid shows two cards to a row.
            val rows = shownRooms.chunked(2)
            items(rows.size) { rowIndex ->
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    rows[rowIndex].forEach { room ->
                        LiveRoomListCard(room, { onOpenLive(room) }, Modifier.weight(1f).padding(vertical = 4.dp))
                    }
                    // A lone last card is paired with an equal-weight Spacer, so it keeps half the
                    // width instead of stretching across the row.
                    if (rows[rowIndex].size == 1) Spacer(Modifier.weight(1f))
                }
            }
        } else {
            // List mode keys each card by room id, so cards keep their identity when rooms are
            // reordered or filtered.
            items(shownRooms.size, key = { "room_" + shownRooms[it].id }) { LiveRoomCardItem(shownRooms, onOpenLive)(this, it) }
        }
    }
}

/**
 * The signed-in profile page: header with settings, identity row, follower counts, balance and
 * shop links.
 */
@Composable
private fun MyInfoPage(state: SpringUiState, navController: NavHostController, onNavigateToProfile: (String) -> Unit) {
    val me = state.myProfile
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(localizedUiText("Profile"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { navController.navigate(SettingsRoute) }, content = ComposableSingletonsHomeScreen.settingsIcon)
        }
        // When logged out, only the header and the sign-in button are shown; return@Column skips
        // everything below.
        if (!state.isLoggedIn) {
            Button(onClick = { navController.navigate(LoginRoute) }, modifier = Modifier.fillMaxWidth()) { Text(localizedUiText("Sign In / Join Spring")) }
            return@Column
        }
        // The whole identity row opens the user's own profile through onNavigateToProfile with
        // myProfile.id.
        Row(Modifier.clickable { onNavigateToProfile(me.id) }, verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(me.avatarKey, me.customAvatarUri, me.nickname, 64.dp, me.isLiveNow, me.isDjChoice, me.isDefaultLogoAvatar)
            Column(Modifier.padding(start = 12.dp)) {
                Text(me.nickname, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The unique id is shown with an @ prefix and is not localized.
                Text("@${me.uniqueId}", style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons open FollowersRoute for the same user id. Followers passes false and
            // Following passes true as the second argument.
            OutlinedButton(onClick = { navController.navigate(FollowersRoute(me.id, false)) }) { Text("${localizedUiText("Followers")} ${me.followerCount}") }
            OutlinedButton(onClick = { navController.navigate(FollowersRoute(me.id, true)) }) { Text("${localizedUiText("Following")} ${me.followingCount}") }
        }
        // The balance row and the Store button both open StoreRoute with its default argument, so
        // they lead to the same screen.
        ListItem(
            headlineContent = { Text(localizedUiText("Balance")) },
            trailingContent = { Text("${state.spBalance} Sp", fontWeight = FontWeight.Bold) },
            modifier = Modifier.clickable { navController.navigate(StoreRoute()) },
        )
        OutlinedButton(onClick = { navController.navigate(StoreRoute()) }, modifier = Modifier.fillMaxWidth()) { Text(localizedUiText("Store")) }
        // Exchange is reachable only from this page, and only when logged in.
        OutlinedButton(onClick = { navController.navigate(ExchangeRoute) }, modifier = Modifier.fillMaxWidth()) { Text(localizedUiText("Exchange Sp")) }
    }
}
