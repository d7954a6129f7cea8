/*
 * Tests a listener's live room inside the full MainActivity: joining from the home feed, chat,
 * minimizing, likes, gifts, sharing and the host's moderation, plus the saved leave queue. The
 * companion object starts one meeting server for the class. The first time the backend URL
 * property is unset, it also starts a SpringStandInBackend whose wallets begin at STARTING_SP, and
 * both URLs are published as system properties. Each test seeds rooms and other users through
 * ScreensBackend, then launchAs builds MainActivity and takes its view model, openFromHome taps
 * the room, and runStartedService delivers the playback service start that Robolectric only
 * records. The checks poll the server, the meeting server's peers, the model's state and the
 * screen's texts.
 */
package com.selbelia.spring.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.selbelia.spring.GiftSpToLiveAction
import com.selbelia.spring.MainActivity
import com.selbelia.spring.SpringStart
import com.selbelia.spring.SpringStart.Companion.screenTexts
import com.selbelia.spring.data.LiveAudioPlaybackStatus
import com.selbelia.spring.data.LiveListenerLeaveQueue
import com.selbelia.spring.data.LiveListenerPlaybackService
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.navigation.LiveRoomRoute
import com.selbelia.spring.stubs.backend.SpringStandInBackend
import com.selbelia.spring.stubs.meeting.MeetingStandInServer
import com.selbelia.spring.viewmodel.SpringViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** C1 to C8 and the saved leave queue: the live room as a listener, from MainActivity against the stand-in backend and the meeting stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class LiveListenerScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set only by launchAs, so only tests that launch the app may touch these two fields.
     */
    private lateinit var activity: MainActivity
    private lateinit var model: SpringViewModel
    private var service: ServiceController<LiveListenerPlaybackService>? = null

    /**
     * The room's server id, its generated title, and the media meeting id used to ask the meeting
     * server for peers.
     */
    private class Room(val id: String, val title: String, val meetingId: String)

    private fun createRoom(host: StandInUser): Room {
        /**
         * Six random characters make each title unique, so text searches find only this room.
         */
        val title = "Radio ${UUID.randomUUID().toString().take(6)}"
        val room = ScreensBackend.call("POST", "v1/live/rooms", """{"title":"$title","greeting":"Welcome","keyword":"Talk"}""", host.token)
        return Room(room.str("id"), title, room.str("media_meeting_id"))
    }

    /**
     * Joins with a fresh random session id on each call; the leave-queue test reads session_id
     * from the answer.
     */
    private fun join(user: StandInUser, room: Room) =
        ScreensBackend.call("POST", "v1/live/rooms/${room.id}/members", """{"session_id":"${UUID.randomUUID()}"}""", user.token)

    private fun members(room: Room, asUser: StandInUser): JsonObject = ScreensBackend.call("GET", "v1/live/rooms/${room.id}/members", null, asUser.token)

    /**
     * Returns null when no member has the user's id, which the tests take as the user having left.
     */
    private fun roleOf(room: Room, userId: String, asUser: StandInUser) =
        members(room, asUser)["items"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it.str("id") == userId }?.str("role")

    private fun waitUntil(condition: () -> Boolean) = SpringStart.waitUntil(compose, condition = condition)

    private fun waitForText(text: String) = SpringStart.waitForText(compose, text)

    /** Launches the app, signs the user in and waits for home. */
    private fun launchAs(user: StandInUser) {
        activity = ScreenJobs.launchMainActivity(user)
        model = ViewModelProvider(activity)[SpringViewModel::class.java]
    }

    /** Taps the room on the home feed and waits for the live room. */
    private fun openFromHome(room: Room) {
        waitUntil { model.uiState.value.liveRooms.any { it.id == room.id } }
        // The carousel at the top may show the title too; the feed's card comes last.
        // A feed refresh may reset the list while it scrolls, so scroll and tap until the tap lands.
        waitUntil { runCatching { compose.scrollTo(room.title); compose.onAllNodesWithText(room.title).onLast().performClick() }.isSuccess }
        // The room counts as open once its Minimize Live control shows.
        waitForText("Minimize Live")
    }

    /** Runs the playback service the view model started (Robolectric starts no service by itself). */
    private fun runStartedService() {
        // The view model starts the service some time after the room opens, so the wait covers
        // that delay.
        waitUntil { shadowOf(activity.application).peekNextStartedService() != null }
        val intent = shadowOf(activity.application).nextStartedService
        // The first start creates the service and runs start id 1; a later one, such as the close
        // in c2, reaches the same instance as start id 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(LiveListenerPlaybackService::class.java, intent).create().startCommand(0, 1)
    }

    private fun listenTo(room: Room, listener: StandInUser) {
        launchAs(listener)
        openFromHome(room)
        runStartedService()
        // Listening starts only once the service reports PLAYING.
        waitUntil { LiveListenerPlaybackService.playbackState.value.status == LiveAudioPlaybackStatus.PLAYING }
    }

    /** Bea's new room, with Ana listening to it in the app: (Bea, the room, Ana). */
    private fun anaListensToBeasRoom(): Triple<StandInUser, Room, StandInUser> {
        val bea = ScreensBackend.register("Bea")
        val room = createRoom(bea)
        val ana = ScreenJobs.appUser("Ana")
        listenTo(room, ana)
        return Triple(bea, room, ana)
    }

    @Test
    fun c1JoinFromHomeListenAndSeeWhatOthersDo() {
        val bea = ScreensBackend.register("Bea")
        val room = createRoom(bea)
        // A message sent before Ana joins must still appear once she opens the room.
        ScreensBackend.call("POST", "v1/live/rooms/${room.id}/messages", """{"text":"Before you came"}""", bea.token)
        val ana = ScreenJobs.appUser("Ana")
        listenTo(room, ana)
        // Listening must also have joined the room's media meeting.
        waitUntil { meeting.joinedPeerIds(room.meetingId).isNotEmpty() }
        waitUntil { screenTexts(compose).any { "Before you came" in it } }
        val cid = ScreensBackend.register("Cid")
        join(cid, room)
        ScreensBackend.call("POST", "v1/live/rooms/${room.id}/messages", """{"text":"Cid says hi"}""", cid.token)
        // Cid joins and chats only on the server; the message must reach Ana's open room.
        waitUntil { screenTexts(compose).any { "Cid says hi" in it } }
        waitUntil { model.uiState.value.liveMembers.any { it.id == ana.id } }
    }

    @Test
    fun c3ChatAMessageNotTooLongAndNotWhileFrozen() {
        val (bea, room) = anaListensToBeasRoom()
        // The chat field is found as the only node with editable text, not by its label.
        val field = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
        compose.onNode(field).performTextInput("x".repeat(101))
        // Typing 101 characters must not leave all 101 in the field.
        compose.onNodeWithText("x".repeat(101)).assertDoesNotExist()
        compose.onNode(field).performTextInput("Hello room")
        compose.onNodeWithText("Send").performClick()
        fun serverTexts() = ScreensBackend.call("GET", "v1/live/rooms/${room.id}/messages", null, bea.token)["items"]!!.jsonArray.map { it.jsonObject.str("text") }
        // The sent message must reach the server's message list.
        waitUntil { "Hello room" in serverTexts() }
        // Bea freezes chat on the server; Ana's screen must show that and disable the field.
        ScreensBackend.call("PUT", "v1/live/rooms/${room.id}/moderation/chat-freeze", """{"frozen":true}""", bea.token)
        waitForText("Chat frozen")
        compose.onNode(field).assertIsNotEnabled()
    }

    @Test
    fun c2MinimizeReopenFromTheMiniPlayerAndClose() {
        val (bea, room, ana) = anaListensToBeasRoom()
        compose.onNodeWithText("Minimize Live").performClick()
        compose.onNodeWithContentDescription("Search").performClick()
        waitForText(room.title)
        // Tapping the title reopens the minimized room.
        compose.onNodeWithText(room.title).performClick()
        waitForText("Minimize Live")
        compose.onNodeWithText("Minimize Live").performClick()
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithContentDescription("Close Live audio").performClick()
        // Closing records another service start, which runStartedService delivers to the running
        // instance.
        runStartedService()
        // Closing must remove Ana's membership on the server and clear the minimized room in the
        // model.
        waitUntil { roleOf(room, ana.id, bea) == null && model.uiState.value.minimizedLiveRoomId == null }
        waitUntil { meeting.joinedPeerIds(room.meetingId).isEmpty() }
        // The leave reached the backend, so nothing is left in the saved queue.
        assertTrue(LiveListenerLeaveQueue(activity).pending().isEmpty())
    }

    @Test
    fun aLeaveThatDidNotReachTheBackendIsRetriedFromTheSavedQueueAtStart() {
        val bea = ScreensBackend.register("Bea")
        val room = createRoom(bea)
        val ana = ScreenJobs.appUser("Ana")
        // Ana joins on the server alone, and her leave is saved in the queue without being sent;
        // launching the app must send it and empty the queue.
        val session = join(ana, room).str("session_id")
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        LiveListenerLeaveQueue(app).enqueue(room.id, session)
        launchAs(ana)
        waitUntil { roleOf(room, ana.id, bea) == null }
        waitUntil { LiveListenerLeaveQueue(app).pending().isEmpty() }
    }

    @Test
    fun c4LikeTheRoom() {
        val (bea, room) = anaListensToBeasRoom()
        // The like count is part of the button's text, so "Like 1" proves the count rose; the
        // server must also count 1.
        compose.onNodeWithText("Like 0").performClick()
        waitForText("Like 1")
        assertEquals("1", ScreensBackend.call("GET", "v1/live/rooms/${room.id}/likes", null, bea.token).str("like_count"))
    }

    @Test
    fun c5GiftSpAndTooLittleBalanceSaysSo() {
        val (_, _, ana) = anaListensToBeasRoom()
        // The balance starts at STARTING_SP, set for the backend in the companion object.
        waitForText("Sp $STARTING_SP")
        compose.onNode(hasContentDescription("Gift") and hasClickAction()).performClick()
        compose.onNodeWithText("Rose").performClick()
        // A Rose costs 5,000: 20,000 − 5,000 = 15,000 both on screen and in the wallet.
        waitForText("Sp ${STARTING_SP - 5_000}")
        waitUntil { ScreensBackend.call("GET", "v1/wallet", null, ana.token).str("available_balance") == "${STARTING_SP - 5_000}" }
        compose.onNode(hasContentDescription("Gift") and hasClickAction()).performClick()
        compose.onNodeWithText("Moonlight").performClick()
        // The test expects Moonlight to cost more than the 15,000 left, so the app refuses it and
        // the wallet stays at 15,000.
        waitForText("Not enough Sp. Top-ups are currently unavailable.")
        assertEquals("${STARTING_SP - 5_000}", ScreensBackend.call("GET", "v1/wallet", null, ana.token).str("available_balance"))
    }

    @Test
    fun c6ACustomImageGift() {
        val (_, room) = anaListensToBeasRoom()
        compose.onNodeWithText("Custom gift").assertExists()
        // A small temporary file of 256 bytes serves as the uploaded image's content.
        val image = File.createTempFile("gift", ".png").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        // The custom gift dialog's amount field never lets Compose get idle under Robolectric: the
        // gift goes the way its Send button hands it on.
        var sent: Boolean? = null
        // The action runs on the main dispatcher and stores its Boolean result, which the polling
        // wait below lets finish.
        CoroutineScope(Dispatchers.Main).launch {
            sent = GiftSpToLiveAction(model, LiveRoomRoute(room.id))(SpringGift("meme", "Custom gift", "", 5_000, customImageUri = Uri.fromFile(image).toString()))
        }
        waitUntil { sent != null }
        assertEquals(true, sent)
        waitForText("Sp ${STARTING_SP - 5_000}")
        // The room shows the gift once, with the image the server shares (from the app's answer or the room's socket, whichever comes first).
        waitUntil { model.uiState.value.liveRooms.first { it.id == room.id }.messages.filter { it.giftSp == 5_000 }.map { it.giftImageUrl?.take(4) } == listOf("http") }
    }

    @Test
    fun c7ShareTheRoomsLink() {
        val (_, room) = anaListensToBeasRoom()
        compose.onNodeWithText("Share").performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Share must open a chooser wrapping an intent whose text holds both the room's title and
        // its id.
        assertTrue(text, text.contains(room.title) && text.contains(room.id))
    }

    @Test
    fun c8HostMakesAndRevokesAManagerRemovesAListenerAndFreezesChat() {
        val ana = ScreenJobs.appUser("Ana")
        // Here Ana is the host, creating the room before launching the app.
        val room = createRoom(ana)
        val cid = ScreensBackend.register("Cid")
        join(cid, room)
        launchAs(ana)
        openFromHome(room)
        compose.onNodeWithText("Listeners").performClick()
        waitForText("Cid (listener)")
        compose.onNodeWithText("Make MJ").performClick()
        // Make MJ must turn Cid into a manager, both on screen and on the server.
        waitForText("Cid (manager)")
        assertEquals("manager", roleOf(room, cid.id, ana))
        compose.onNodeWithText("Revoke").performClick()
        waitForText("Cid (listener)")
        compose.onNodeWithText("Remove listener").performClick()
        waitUntil { "Cid (listener)" !in screenTexts(compose) }
        // After removal, Cid's rejoin must fail with a message mentioning "removed".
        assertTrue(runCatching { join(cid, room) }.exceptionOrNull()!!.message!!.contains("removed"))
        compose.onNodeWithText("Chat frozen").performClick()
        // The tap on the Chat frozen control must set chat_frozen to true in the server's members
        // answer.
        waitUntil { members(room, ana)["chat_frozen"]!!.jsonPrimitive.content == "true" }
    }

    companion object {
        // Every live gift costs at least 5,000 Sp, so the wallets of this class's stand-in start above that.
        const val STARTING_SP = 20_000

        /**
         * One meeting server serves the whole class and is started when the companion loads.
         */
        val meeting: MeetingStandInServer = MeetingStandInServer.start()

        init {
            System.setProperty(RtkMeetingInfo.BASE_DOMAIN_PROPERTY, meeting.baseUrl)
            // The lock and the property check make sure only the first initialiser to find the
            // property unset starts a backend; a backend started earlier is reused as it is.
            synchronized(System::class.java) {
                if (System.getProperty("spring.apiBaseUrl") == null) {
                    val settings = SpringStandInBackend.Settings(startingBalance = STARTING_SP.toLong(), meetingBaseUrl = meeting.baseUrl)
                    System.setProperty("spring.apiBaseUrl", SpringStandInBackend.start(settings = settings).baseUrl)
                }
            }
        }
    }
}
