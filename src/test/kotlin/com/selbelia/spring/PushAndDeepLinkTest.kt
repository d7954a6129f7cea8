package com.selbelia.spring

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.selbelia.spring.SpringStart.Companion.waitForText
import com.selbelia.spring.data.SpringFirebaseMessagingService
import com.selbelia.spring.model.HomeFeedTab
import com.selbelia.spring.model.TalkBgColor
import com.selbelia.spring.ui.screens.ScreensBackend
import com.selbelia.spring.ui.screens.StandInUser
import com.selbelia.spring.ui.screens.str
import com.selbelia.spring.viewmodel.SpringViewModel
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Push messages and spring:// links, routed through MainActivity (jobs H6 and H7). */
@RunWith(RobolectricTestRunner::class)
class PushAndDeepLinkTest {
    /**
     * An empty compose rule launches no activity; it inspects the MainActivity that signIn builds
     * by hand.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()
    /**
     * A short random suffix keeps the names registered here from clashing with users from other
     * runs.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    private lateinit var me: StandInUser
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var model: SpringViewModel

    @Before
    fun signIn() {
        me = ScreensBackend.register("Ana$tag")
        // The controller is kept so the tests can hand new intents to the running activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The view model is taken from the activity's view model store rather than created
        // separately.
        model = ViewModelProvider(controller.get())[SpringViewModel::class.java]
        model.openEmailLogin()
        model.loginBackend(me.identifier, "password1", null, true)
        // Sign-in counts as done once the profile belongs to this user and the splash is gone.
        waitUntil { model.uiState.value.myProfile.id == me.id && !model.uiState.value.splashVisible }
    }

    private fun waitUntil(condition: () -> Boolean) = SpringStart.waitUntil(composeRule, condition = condition)

    /**
     * Delivers the link to the already running activity as a new ACTION_VIEW intent.
     */
    private fun open(link: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    @Test
    fun h6_aPushedFollowNotificationOpensTheFollowersProfileOnTap() {
        val bea = ScreensBackend.register("Bea$tag")
        // Bea follows the signed-in user, which gives the backend a notification to read back.
        ScreensBackend.call("POST", "v1/social/follows/${me.id}", null, bea.token)
        // The push carries what the backend's notification carries.
        val pushed = ScreensBackend.call("GET", "v1/notifications", null, me.token)["items"]!!.jsonArray.first().jsonObject
        // The notification permission is granted so the service can post on newer Android
        // versions.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val message = RemoteMessage.Builder("spring@fcm.googleapis.com")
            .addData("title", pushed.str("title")).addData("body", pushed.str("body"))
            .addData("target_type", pushed.str("target_type")).addData("target_id", pushed.str("target_id"))
            .addData("notification_id", pushed.str("id"))
            .build()
        // The service is built and handed the message directly, with no real push connection
        // involved.
        Robolectric.buildService(SpringFirebaseMessagingService::class.java).create().get().onMessageReceived(message)

        // Exactly one notification is expected, and its text must name the follower.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Bea$tag followed you", shadowOf(notification).contentText)
        // The tap intent must target MainActivity; delivering it as a new intent must end on Bea's
        // profile.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        controller.newIntent(tap)
        waitForText(composeRule, "Bea$tag")
    }

    @Test
    fun h7_springLinksOpenACastATalkAProfileALiveRoomAndATab() {
        // A temporary file of 2,048 bytes serves as the cast's audio upload.
        val audio = File.createTempFile("cast", ".m4a").apply { writeBytes(ByteArray(2_048) { it.toByte() }) }
        var castId: String? = null
        // publishCast reports the new id through its callback, which the wait below polls.
        model.publishCast("Linked cast $tag", listOf("Talk"), 45, null, audio.path) { castId = it }
        waitUntil { castId != null }
        val talkText = "Linked talk $tag"
        // createTalk returns the talk's id directly.
        val talkId = model.createTalk("", talkText, TalkBgColor.entries.first(), 16, 0xFF000000, null, false, false)
        val bea = ScreensBackend.register("Bea$tag")

        open("spring://cast/$castId")
        waitForText(composeRule, "Linked cast $tag")
        open("spring://talk/$talkId")
        waitForText(composeRule, talkText)
        open("spring://profile?user_id=${bea.id}")
        waitForText(composeRule, "Bea$tag")
        // Bea creates the room through the backend, so opening the link makes the signed-in user a
        // member of someone else's room.
        val roomId = ScreensBackend.call("POST", "v1/live/rooms", """{"title":"Linked room","greeting":"hi","keyword":"Talk"}""", bea.token).str("id")
        open("spring://live/$roomId")
        // The join is checked in the view model's live member list rather than on screen.
        waitUntil { model.uiState.value.liveMembers.any { it.id == me.id } }
        open("spring://home?tab=talk")
        // The tab query parameter selects HomeFeedTab.TALK.
        waitUntil { model.uiState.value.homeFeedTab == HomeFeedTab.TALK }
    }
}
