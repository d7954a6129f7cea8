/*
 * Runs the host's side of Live under Robolectric: the Go Live form, broadcasting, muting, ending
 * by hand or by the sleep timer, and the saved recordings, against ScreensBackend and a
 * MeetingStandInServer started for each test. The meeting SDK is pointed at that server through a
 * system property set in startMeetingServer, and stopMeetingServer clears it again after
 * destroying any running service. Robolectric only records service starts, so awaitHost calls
 * runBroadcastService on every poll; this keeps a single LiveBroadcastService controller alive and
 * tears it down once a stop is recorded. The tests then wait on both the view model's state and
 * LiveBroadcastService.broadcastState. goLive combines showHostScreens, fillGoLive and that wait,
 * and returns the room id that the tests later check on the server.
 */
package com.selbelia.spring.ui.screens

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.selbelia.spring.data.LiveBroadcastService
import com.selbelia.spring.data.LiveBroadcastStatus
import com.selbelia.spring.data.LiveRealtimeKitActivityHolder
import com.selbelia.spring.liveRoomDestination
import com.selbelia.spring.navigation.AddLiveRoute
import com.selbelia.spring.navigation.HomeRoute
import com.selbelia.spring.navigation.LiveRoomRoute
import com.selbelia.spring.addLiveDestination
import com.selbelia.spring.stubs.meeting.MeetingStandInServer
import com.selbelia.spring.ui.screens.ScreenJobs.await
import com.selbelia.spring.ui.screens.ScreenJobs.show
import com.selbelia.spring.ui.screens.ScreenJobs.signUp
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.jsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** D1 to D5: the host's Live from the Go Live form through the room's controls, and the saved recordings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class LiveHostScreensTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private lateinit var meeting: MeetingStandInServer
    /**
     * The single broadcast service controller, or null when no service runs; d3 waits for it to
     * return to null after ending.
     */
    private var service: ServiceController<LiveBroadcastService>? = null
    /**
     * Incremented before each start command, so every start the service receives carries a new id.
     */
    private var startId = 0

    @Before
    fun startMeetingServer() {
        meeting = MeetingStandInServer.start()
        System.setProperty(RtkMeetingInfo.BASE_DOMAIN_PROPERTY, meeting.baseUrl)
    }

    @After
    fun stopMeetingServer() {
        // Teardown runs in the reverse order of setup: service, then property, then server.
        service?.destroy()
        System.clearProperty(RtkMeetingInfo.BASE_DOMAIN_PROPERTY)
        meeting.stop()
    }

    /** Robolectric only records service starts and stops: the broadcast service's are run here, on one instance. */
    private fun runBroadcastService() {
        val app = ScreenJobs.app()
        val name = LiveBroadcastService::class.java.name
        // generateSequence drains the recorded starts until none remain, and only those aimed at
        // LiveBroadcastService are delivered, one at a time.
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == name }.forEach { intent ->
            val controller = service ?: Robolectric.buildService(LiveBroadcastService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // toList drains every recorded stop before any is checked, so old stops don't linger into
        // the next poll; a stop of this service destroys and forgets the controller.
        if (generateSequence { shadowOf(app).nextStoppedService }.toList().any { it.component?.className == name }) {
            service?.destroy()
            service = null
        }
    }

    /**
     * Polls for up to 20 s. Each round delivers pending service starts and stops, runs queued
     * main-looper work, then sleeps 20 ms so work off the main thread can progress. The timeout
     * message names the broadcast state and snackbar to show where the flow stopped.
     */
    private fun awaitHost(vm: SpringViewModel, condition: (SpringUiState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition(vm.uiState.value)) {
            check(System.currentTimeMillis() < deadline) {
                "Timed out; broadcast ${LiveBroadcastService.broadcastState.value}, message ${vm.uiState.value.snackbarMessage}"
            }
            runBroadcastService()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The Go Live form and the live room as the app's own destination functions render them. */
    private fun showHostScreens(vm: SpringViewModel) {
        // show's result is the activity that the meeting holder is attached to below.
        val activity = show {
            val nav = rememberNavController()
            val state = vm.uiState.collectAsState()
            val scope = rememberCoroutineScope()
            NavHost(nav, HomeRoute) {
                // Home is only a button, so fillGoLive enters the form by tapping, and the end
                // tests can see "Open Go Live" again once the room is left.
                composable<HomeRoute> { Button({ nav.navigate(AddLiveRoute) }) { Text("Open Go Live") } }
                // The form's go-live callback navigates to the room with the id it is given.
                composable<AddLiveRoute> { addLiveDestination(vm, nav, { nav.navigate(LiveRoomRoute(it)) }, state, this, it) }
                composable<LiveRoomRoute> { liveRoomDestination(vm, nav, null, scope, state, it) }
            }
        }
        // As MainActivity does, so the meeting SDK can reach the screen.
        LiveRealtimeKitActivityHolder.attach(activity)
    }

    private fun fillGoLive(vm: SpringViewModel, title: String, more: () -> Unit) {
        showHostScreens(vm)
        composeRule.onNodeWithText("Open Go Live").performClick()
        // The titles used by these tests, "Night radio" (11 characters) down to "Mic check" (9),
        // stay within the label's 3–20 range.
        composeRule.onNodeWithText("Room Title (3–20 characters)").performTextInput(title)
        composeRule.onNodeWithText("Category Keyword (Required)").performTextInput("Chill")
        // more runs after the required fields and before the submit, so tests can fill optional
        // fields or flip switches.
        more()
        // Only the clickable node with this text is tapped, so other "Go Live" texts on the form
        // are not matched.
        composeRule.onNode(hasText("Go Live") and hasClickAction()).performClick()
    }

    /** Goes on the air through the form with the microphone allowed; returns the server's room id. */
    private fun goLive(vm: SpringViewModel, title: String, more: () -> Unit = {}): String {
        // Both permissions are granted up front, so going live is not held up by a permission
        // request.
        shadowOf(ScreenJobs.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        fillGoLive(vm, title, more)
        awaitHost(vm) { s ->
            val broadcast = LiveBroadcastService.broadcastState.value
            // Counts as on air only when the service publishes, the profile is live, and both name
            // the same room.
            broadcast.status == LiveBroadcastStatus.PUBLISHING && s.myProfile.isLiveNow && broadcast.roomId == s.myProfile.activeLiveId
        }
        composeRule.awaitText(title)
        return vm.uiState.value.myProfile.activeLiveId!!
    }

    private fun roomEnded(roomId: String): Boolean {
        val other = ScreensBackend.register("Cy")
        // A newly registered user asks for the room's members; any failure of that call, whatever
        // its reason, counts as the room having ended.
        return runCatching { ScreensBackend.call("GET", "v1/live/rooms/$roomId/members", null, other.token) }.isFailure
    }

    private fun endFromTheRoom() {
        // The first End Live tap opens a summary, whose texts are checked before the last matching
        // End Live, the summary's own button, confirms.
        composeRule.onNodeWithText("End Live").performClick()
        composeRule.onNodeWithText("LIVE SUMMARY").assertExists()
        composeRule.onNodeWithText("Chat messages").assertExists()
        composeRule.onAllNodesWithText("End Live").onLast().performClick()
    }

    @Test
    fun d1CreateAFanRoomAndBroadcast() {
        val bea = ScreensBackend.register("Bea")
        val ana = signUp("Ana")
        val anaId = ana.uiState.value.myProfile.id
        // Bea follows Ana on the server; the wait requires Bea among the connections that
        // loadConnections with following = false loads, before the form needs her.
        ScreensBackend.call("POST", "v1/social/follows/$anaId", null, bea.token)
        ana.loadConnections(anaId, following = false)
        await(ana) { s -> s.connectionUsers.any { it.id == bea.id } }
        val roomId = goLive(ana, "Night radio") {
            composeRule.onNodeWithText("Greeting Message (Optional, max 100)").performTextInput("Hello all")
            composeRule.onNodeWithText("Weak signal").performClick()
            // The switches are Live calls, 19+ and fan members; Bea's box comes after them.
            composeRule.onAllNodes(isToggleable())[2].performClick()
            composeRule.onAllNodes(isToggleable()).onLast().performClick()
        }
        // The greeting typed into the form must show in the room.
        composeRule.onNodeWithText("Hello all").assertExists()
        // Fans only: someone who neither follows Ana nor was invited is refused.
        val cy = ScreensBackend.register("Cy")
        val refusal = runCatching {
            ScreensBackend.call("POST", "v1/live/rooms/$roomId/members", """{"session_id":"${UUID.randomUUID()}"}""", cy.token)
        }
        // Cy neither follows Ana nor was invited, so the join must fail with a message containing
        // "fans only"; runCatching keeps the failure so it can be inspected.
        assertTrue(refusal.exceptionOrNull()?.message.orEmpty().contains("fans only"))
    }

    /** Answers the activity's oldest open permission request as the system's dialog would; returns what it asked for. */
    private fun answerPermissionRequest(activity: Activity, granted: Boolean): List<String> {
        composeRule.waitForIdle()
        val request = shadowOf(activity).nextStartedActivityForResult?.intent ?: return emptyList()
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (granted) shadowOf(ScreenJobs.app()).grantPermissions(*names)
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    @Test
    fun d1GoLiveAsksForTheMicrophoneFromMainActivity() {
        // The meeting SDK asks for Bluetooth on a screen of its own: allowed beforehand here.
        shadowOf(ScreenJobs.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val user = ScreenJobs.appUser("Ana")
        val activity = ScreenJobs.launchMainActivity(user)
        val ana = ViewModelProvider(activity)[SpringViewModel::class.java]
        // MainActivity asks for notifications once signed in: declined, so the next request can be made.
        answerPermissionRequest(activity, granted = false)
        composeRule.onNodeWithText("Create").performClick()
        composeRule.onNode(hasText("Go Live") and hasClickAction()).performClick()
        composeRule.onNodeWithText("Room Title (3–20 characters)").performTextInput("Night radio")
        composeRule.onNodeWithText("Category Keyword (Required)").performTextInput("Chill")
        composeRule.onNode(hasText("Go Live") and hasClickAction()).performClick()
        // The declined request must have asked for the microphone alone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissionRequest(activity, granted = false))
        composeRule.awaitText("Microphone permission is needed to record audio.")
        // Going live after a refusal must not have created a room in the server's live feed.
        assertFalse(ScreensBackend.call("GET", "v1/feed/live", null, user.token).toString().contains("Night radio"))
        composeRule.onNode(hasText("Go Live") and hasClickAction()).performClick()
        // A second Go Live tap asks again; granting it lets the broadcast start.
        answerPermissionRequest(activity, granted = true)
        awaitHost(ana) { s -> LiveBroadcastService.broadcastState.value.status == LiveBroadcastStatus.PUBLISHING && s.myProfile.isLiveNow }
        // Besides publishing, the host must have joined the meeting server under the pending media
        // meeting id.
        awaitHost(ana) { meeting.joinedPeerIds(ana.pendingLiveMediaMeetingId!!).isNotEmpty() }
    }

    @Test
    fun d2MuteAndUnmute() {
        val ana = signUp("Ana")
        goLive(ana, "Mic check")
        // The button's content description flips between "Microphone on" and "Microphone muted",
        // so each tap finds the button in its current state; each wait checks both the UI state
        // and the service's state.
        composeRule.onNodeWithContentDescription("Microphone on").performClick()
        awaitHost(ana) { it.isLiveAudioMuted && LiveBroadcastService.broadcastState.value.isMuted }
        composeRule.onNodeWithContentDescription("Microphone muted").performClick()
        awaitHost(ana) { !it.isLiveAudioMuted && !LiveBroadcastService.broadcastState.value.isMuted }
    }

    @Test
    fun d3EndTheLiveAfterItsSummary() {
        val ana = signUp("Ana")
        val roomId = goLive(ana, "Last song")
        endFromTheRoom()
        // service == null shows that runBroadcastService saw the service's stop and destroyed it.
        awaitHost(ana) { s -> !s.myProfile.isLiveNow && s.liveRooms.none { it.id == roomId } && service == null }
        composeRule.awaitText("Open Go Live")
        assertTrue(roomEnded(roomId))
    }

    @Test
    fun d3ARoomTheServerAlreadyEndedCountsAsEnded() {
        val user = ScreensBackend.register("Ana")
        // Builds and signs in a view model directly rather than through the app's sign-up.
        val ana = SpringViewModel(ScreenJobs.app()).apply { signIn(user) }
        val roomId = goLive(ana, "Gone room")
        // The server ends the room first, so the app's own end meets a room that is already over
        // and must still reach the ended state.
        ScreensBackend.call("POST", "v1/live/rooms/$roomId/end", null, user.token)
        endFromTheRoom()
        awaitHost(ana) { s -> !s.myProfile.isLiveNow && s.liveRooms.none { it.id == roomId } }
        composeRule.awaitText("Open Go Live")
    }

    @Test
    fun d4TheSleepTimerEndsTheLive() {
        val ana = signUp("Ana")
        val roomId = goLive(ana, "Sleepy tunes")
        composeRule.onNodeWithText("Sleep").performClick()
        composeRule.onNodeWithText("15 min").performClick()
        composeRule.awaitText("Sleep 15 min")
        // Advancing the main looper by 15 minutes runs the timer's delayed work without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        awaitHost(ana) { s -> !s.myProfile.isLiveNow && s.activeLiveSleepMinutes == null }
        composeRule.awaitText("Your Live has ended")
        assertTrue(roomEnded(roomId))
    }

    @Composable
    private fun MyProfile(vm: SpringViewModel) {
        val state by vm.uiState.collectAsState()
        ProfileScreen(
            state.myProfile, true, state.casts, state.talks, state.liveRecordings, state.isLoadingLiveRecordings,
            state.deletingLiveRecordingRoomId, state.deletingCastId, 0, vm.audioEngine, {}, {}, {}, { _, done -> done(true) },
            {}, {}, {}, {}, {}, {}, {}, {}, vm::refreshLiveRecordings, {}, {}, vm::deleteLiveRecording, vm::deleteCast,
            { _, done -> done(true) }, vm::downloadLiveRecording,
        )
    }

    @Test
    fun d5SavedRecordingsListDownloadAndDelete() {
        val user = ScreensBackend.register("Ana")
        val roomId = ScreensBackend.call("POST", "v1/live/rooms", """{"title":"Kept show","greeting":"hi","keyword":"Chill"}""", user.token).str("id")
        // The recording's room is created and ended on the server alone, before the app signs in.
        ScreensBackend.call("POST", "v1/live/rooms/$roomId/end", null, user.token)
        val ana = SpringViewModel(ScreenJobs.app()).apply { signIn(user) }
        show { MyProfile(ana) }
        // Opens the profile's Live tab; requiring a click action skips other "Live" texts.
        composeRule.onNode(hasText("Live") and hasClickAction()).performClick()
        composeRule.awaitText("Kept show")
        composeRule.onNodeWithText("Download").performClick()
        await(ana) { it.snackbarMessage == "Live recording download started. Find it in Downloads." }
        val downloads = shadowOf(ScreenJobs.app().getSystemService(DownloadManager::class.java))
        // The first DownloadManager request must point at a URI containing the room id.
        assertTrue(shadowOf(downloads.getRequest(0)).uri.toString().contains(roomId))
        // Each recording's delete button is tagged with its room id; the following Delete tap
        // confirms.
        composeRule.onNodeWithTag("delete_live_$roomId").performClick()
        composeRule.onNodeWithText("Delete").performClick()
        await(ana) { it.liveRecordings.isEmpty() }
        // The server must also list no recordings left.
        assertEquals(0, ScreensBackend.call("GET", "v1/users/me/live-recordings", null, user.token)["items"]!!.jsonArray.size)
    }
}
