/*
 * Drives the home screen inside a small navigation graph and checks its features against the
 * backend reached through ScreensBackend: the live feed's keyword filter and grid toggle, the Cast
 * and Talk tabs, the bottom navigation, the admin's announcement editor and the update dialog.
 * Most tests first seed data on the server as another registered user. They then launch the graph
 * with launchHome, sign in through the view model it returns, and wait on that model's uiState
 * before tapping, so each tap lands on content that has loaded. Except for settings, the
 * destinations other than home render plain text that the tests wait for to prove navigation
 * happened. The update test instead builds MainActivity itself and drives it through Robolectric's
 * main looper and shadow activity.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.selbelia.spring.HomeScreen
import com.selbelia.spring.MainActivity
import com.selbelia.spring.TestBackend
import com.selbelia.spring.viewmodel.SpringViewModel
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.selbelia.spring.navigation.AddLiveRoute
import com.selbelia.spring.navigation.HomeRoute
import com.selbelia.spring.navigation.SettingsRoute
import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.HomeFeedTab
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home jobs, driven on HomeScreen against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * An empty rule launches nothing itself; it finds nodes in whatever content launchScreen or
     * the test's own activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * HomeScreen's room-opening callback writes the room id here. JUnit makes a new instance per
     * test, so it starts at null, and the feed test's final assert fails if no room was opened.
     */
    private var openedRoom: String? = null

    /**
     * Returns the view model that launchScreen hands to the content, so the tests sign in and
     * await state on the same instance the screens observe.
     */
    private fun launchHome() = launchScreen { model ->
        val nav = rememberNavController()
        NavHost(nav, HomeRoute) {
            composable<HomeRoute> { HomeScreen({}, { openedRoom = it }, nav) }
            // Shows "talk " followed by the route's id, so the Talk test can tell which talk the
            // tap opened by comparing with the id the server returned.
            composable<TalkDetailRoute> { Text("talk " + it.toRoute<TalkDetailRoute>().talkId) }
            composable<AddLiveRoute> { Text("add live") }
            composable<SettingsRoute> {
                val state by model.uiState.collectAsState()
                // Unlike the other destinations, settings is the real screen bound to the same
                // model, which the announcement test needs; Back pops to home, and the auth mode
                // comes from collected state so it recomposes on change.
                SettingsScreen(model, { nav.popBackStack() }, {}, state.authMode, false)
            }
        }
    }

    @Test
    fun liveFeedShowsAnotherUsersRoomsByKeywordAndOpensOne() {
        // Six random characters make this test's titles and keywords distinct from any other rooms
        // in the feed; the count below considers only titles ending with the tag.
        val tag = UUID.randomUUID().toString().take(6)
        val bea = ScreensBackend.register("Bea")
        // Bea hosts both rooms, so Ana, who signs in afterwards, sees them as another user's; only
        // the Chill room's id is kept, for the final assert.
        val room = ScreensBackend.call("POST", "v1/live/rooms", """{"title":"Radio $tag","greeting":"hi","keyword":"Chill$tag"}""", bea.token).str("id")
        ScreensBackend.call("POST", "v1/live/rooms", """{"title":"Jazz $tag","greeting":"hi","keyword":"Jazz$tag"}""", bea.token)
        val model = launchHome()
        model.signUp("Ana")
        // Waits until both rooms are in the model before touching the UI, so both keyword texts
        // exist on screen.
        model.awaitState { s -> s.liveRooms.count { it.title.endsWith(tag) } == 2 }
        compose.scrollTo("#Jazz$tag")
        // The keyword row is taken as the last scrollable node containing an "All" text, and it is
        // scrolled until the Chill keyword is laid out so the click can reach it.
        compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("All"))).onLast().performScrollToNode(hasText("Chill$tag"))
        compose.onNodeWithText("Chill$tag").performClick()
        // Filtering has worked once no node shows the Jazz room's "#" keyword.
        await { compose.onAllNodesWithText("#Jazz$tag").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Toggle grid or list view").performClick()
        // Waits for the model's flag so that the next search runs in the grid layout.
        model.awaitState { it.isLiveGridMode }
        compose.scrollTo("#Chill$tag").performClick()
        // Tapping the Chill card in grid mode must pass that room's server id to HomeScreen's
        // callback.
        assertEquals(room, openedRoom)
    }

    @Test
    fun castAndTalkTabsShowTheFeedsAndATalkOpens() {
        val bea = ScreensBackend.register("Bea")
        // A random UUID makes the text unique, so onNodeWithText finds exactly Bea's talk.
        val text = "Hello ${UUID.randomUUID()}"
        val talk = ScreensBackend.call("POST", "v1/talks", """{"text":"$text"}""", bea.token).str("id")
        val model = launchHome()
        model.signUp("Ana")
        compose.onNodeWithText("Cast").performClick()
        // The Cast tab is checked through the model's homeFeedTab rather than on screen.
        model.awaitState { it.homeFeedTab == HomeFeedTab.CAST }
        compose.onNodeWithText("Talk").performClick()
        // Bea's talk is only on the server, so seeing its text proves the Talk tab loaded the
        // feed.
        compose.awaitText(text)
        compose.onNodeWithText(text).performClick()
        // The talk destination renders "talk " plus the route's id, so this proves the tap
        // navigated with Bea's talk id.
        compose.awaitText("talk $talk")
    }

    @Test
    fun bottomNavigationSwitchesToMyInfoAndOpensCreate() {
        val model = launchHome()
        model.signUp("Ana")
        compose.onNodeWithText("My Info").performClick()
        // Ana's name showing confirms the My Info tab is active.
        compose.awaitText("Ana")
        compose.onNodeWithText("Create").performClick()
        compose.awaitText("Go Live")
        compose.onNodeWithText("Go Live").performClick()
        // "add live" is the text of the AddLiveRoute destination, so this proves Go Live navigated
        // there.
        compose.awaitText("add live")
    }

    @Test
    fun adminCreatesEditsAndDeletesAnAnnouncementThatHomeShows() {
        val model = launchHome()
        model.signUp("Admin", SCREENS_ADMIN)
        // Waits for both the admin flag and full authentication, so the settings steps below run
        // as a signed-in admin.
        model.awaitState { it.isAdmin && it.authMode == AuthMode.AUTHENTICATED }
        compose.onNodeWithText("My Info").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        // scrollTo first brings the entry into the visible part of the settings list, where it can
        // be clicked.
        compose.scrollTo("Manage Home announcements").performClick()
        compose.awaitText("Create announcement")
        compose.onNodeWithText("Create announcement").performClick()
        compose.onNodeWithText("Title (English)").performTextReplacement("Summer Festival")
        compose.onNodeWithText("Save").performClick()
        // The save is confirmed on the model's announcement list, not on screen.
        model.awaitState { s -> s.homeAnnouncements.any { it.titleEn == "Summer Festival" } }
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Title (English)").performTextReplacement("Winter Festival")
        compose.onNodeWithText("Save").performClick()
        // Editing must change the same announcement: the new title present and the old one gone,
        // rather than a second entry added.
        model.awaitState { s -> s.homeAnnouncements.any { it.titleEn == "Winter Festival" } && s.homeAnnouncements.none { it.titleEn == "Summer Festival" } }
        compose.onNodeWithText("Done").performClick()
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(0)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Home").performClick()
        // Home must show the edited title, proving the announcement reaches the home screen.
        compose.awaitText("Winter Festival")
        compose.onNodeWithText("My Info").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.scrollTo("Manage Home announcements").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.awaitText("Delete announcement?")
        // The confirmation adds a second "Delete" node; index 1 taps the dialog's button rather
        // than the row's.
        compose.onAllNodesWithText("Delete")[1].performClick()
        model.awaitState { s -> s.homeAnnouncements.none { it.titleEn == "Winter Festival" } }
    }

    @Test
    fun aNewerVersionIsOfferedOpensItsDownloadInABrowserAndCanBeDismissed() {
        // The value is discarded, so only the work of reading ScreensBackend.baseUrl matters here,
        // and it happens before the manifest is written.
        ScreensBackend.baseUrl
        val apk = "https://app-backend.example/downloads/spring-android.apk"
        // The dialog's "1.7" text and the dismissed code 7 checked below come from this manifest's
        // version_name and version_code.
        TestBackend.appUpdateManifest.writeText("""{"version_code":7,"version_name":"1.7","apk_url":"$apk","sha256":"${"ab".repeat(32)}"}""")
        // The full MainActivity is built and resumed here, and its own view model is fetched, so
        // signUp acts on the instance that the activity's screen observes.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val model = ViewModelProvider(controller.get())[SpringViewModel::class.java]
        model.signUp("Ana")
        // Each poll advances the main looper by 250 ms so delayed work can run; the loop ends once
        // the splash is hidden.
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); !model.uiState.value.splashVisible }
        // The check runs each time the app leaves the foreground; the dialog waits for the splash.
        controller.pause().resume()
        compose.awaitText("Spring 1.7 available")
        compose.onNodeWithText("Download").performClick()
        val opened = shadowOf(controller.get()).nextStartedActivity
        // Download must start an ACTION_VIEW intent whose data is the manifest's apk_url;
        // comparing the pairs checks the action and the data in one assert.
        assertEquals(Intent.ACTION_VIEW to apk, opened.action to opened.dataString)
        compose.onNodeWithText("Later").performClick()
        // Later must record the offered version code, 7, as dismissed.
        model.awaitState { it.dismissedAppUpdateVersionCode == 7L }
        compose.waitForIdle()
        // After idling, no node may still show the offer, so dismissing both sets the state and
        // hides the dialog.
        assertTrue(compose.onAllNodesWithText("Spring 1.7 available").fetchSemanticsNodes().isEmpty())
    }
}
