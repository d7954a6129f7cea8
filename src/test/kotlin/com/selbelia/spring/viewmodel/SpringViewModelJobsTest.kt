/*
 * Each test signs a user up with a fresh e-mail, acts with that user, and then calls leave. It
 * then signs the next user up, so one user's action is checked from another user's state. await
 * polls uiState while idling the main looper. beaIdentifier keeps Bea's e-mail from signUp, so the
 * follow test can log her back in with the shared PASSWORD.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selbelia.spring.data.ApiCreateLiveRequest
import com.selbelia.spring.stubs.backend.SpringStandInBackend
import com.selbelia.spring.stubs.keystore.StandInAndroidKeyStore
import com.selbelia.spring.ui.screens.ScreenJobs.leave
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Drives the view model's jobs through the real repository against the stand-in backend on
 * loopback, one signed-in user at a time as the app has it.
 */
@RunWith(RobolectricTestRunner::class)
class SpringViewModelJobsTest {

    @Test
    fun signInSyncsProfileWalletAndFeeds() {
        val vm = signUp("Bea")
        vm.createTalk("Hi", "Hello from Bea", com.selbelia.spring.model.TalkBgColor.BLUE, 20, 0xFFFFFFFFL, null, false, false)
        await(vm) { s -> s.talks.any { it.text == "Hello from Bea" && it.backendId != null } }
        leave(vm)

        val ana = signUp("Ana")
        // The 10_000 balance shows the wallet arrived with the sync. The author name shows Bea's
        // talk was read back from the feed.
        await(ana) { it.spBalance == 10_000 && it.talks.any { t -> t.text == "Hello from Bea" && t.authorName == "Bea" } }
        assertEquals("Ana", ana.uiState.value.myProfile.nickname)
        assertTrue(ana.uiState.value.myProfile.id.isNotBlank())
    }

    @Test
    fun likeAndReplyToACast() {
        val bea = signUp("Bea")
        val audio = File.createTempFile("cast", ".m4a").apply { writeBytes(ByteArray(2_048) { it.toByte() }) }
        var castId: String? = null
        // publishCast reports the new cast's id through its callback, and the await below waits
        // for that callback.
        bea.publishCast("Night talk", listOf("Talk"), 45, null, audio.path) { castId = it }
        await(bea) { castId != null }
        leave(bea)

        val ana = signUp("Ana")
        await(ana) { s -> s.casts.any { it.id == castId } }
        ana.toggleLikeCast(castId!!)
        ana.addCastReply(castId!!, "Lovely voice")
        await(ana) { s ->
            s.casts.any { cast ->
                cast.id == castId && cast.isLiked && cast.likeCount == 1 &&
                    cast.replies.filter { it.text == "Lovely voice" }.map { it.id.startsWith("cr_") } == listOf(false)
            }
        }
        // The like is the server's: a fresh sync shows it too.
        ana.syncBackendData()
        await(ana) { s -> s.casts.any { it.id == castId && it.isLiked && it.likeCount == 1 } }
    }

    @Test
    fun postTalkCommentStoresItOnTheServer() {
        val ana = signUp("Ana")
        ana.createTalk("", "Good night", com.selbelia.spring.model.TalkBgColor.BLUE, 20, 0xFFFFFFFFL, null, false, false)
        // A later feed sync may swap the local copy for the server's, so the talk is found by its text.
        await(ana) { s -> s.talks.any { it.text == "Good night" && it.backendId != null } }
        val talkId = ana.uiState.value.talks.first { it.text == "Good night" && it.backendId != null }.id
        // postTalkComment suspends, so runBlocking waits for its Boolean result on the test
        // thread.
        assertTrue(runBlocking { ana.postTalkComment(talkId, "Sleep well") })
        ana.loadTalkComments(talkId)
        await(ana) { s -> s.talks.any { t -> t.id == talkId && t.comments.any { it.text == "Sleep well" && it.authorName == "Ana" } } }
    }

    @Test
    fun joinLiveRoomAndSendChat() {
        val bea = signUp("Bea")
        val roomId = UUID.randomUUID().toString()
        runBlocking {
            // The room id is chosen here with a random UUID, so the test knows which room to look
            // for in the feed.
            bea.backendRepository.createLive(ApiCreateLiveRequest("Night radio", "Welcome", "Talk", roomId = roomId))
        }
        leave(bea)

        val ana = signUp("Ana")
        ana.refreshLiveFeed()
        await(ana) { s -> s.liveRooms.any { it.id == roomId } }
        ana.connectLiveRoom(roomId)
        await(ana) { s -> s.liveMembers.any { it.id == s.myProfile.id } }
        ana.sendLiveChat(roomId, "Hello room")
        await(ana) { s ->
            s.liveRooms.first { it.id == roomId }.messages
                .any { it.message == "Hello room" && !it.id.startsWith("chat_") }
        }
    }

    @Test
    fun followReachesTheFollowedUsersNotifications() {
        val beaId = signUp("Bea").let { bea -> bea.uiState.value.myProfile.id.also { leave(bea) } }

        val ana = signUp("Ana")
        ana.searchUsers("Bea")
        await(ana) { s -> s.searchResults.any { it.id == beaId } }
        ana.toggleFollow(beaId)
        // The follow is confirmed on the server by listing Bea's followers, not from Ana's state.
        await(ana) { runBlocking { ana.backendRepository.followers(beaId, count = 10) }.items.isNotEmpty() }
        leave(ana)

        // A fresh view model logs Bea back in with the e-mail that signUp kept for her.
        val bea = SpringViewModel(app())
        bea.loginBackend(beaIdentifier, PASSWORD)
        await(bea) { it.isLoggedIn }
        bea.refreshNotifications()
        await(bea) { s -> s.notifications.any { it.actorName == "Ana" } && s.backendUnreadNotificationCount == 1 }
        bea.markAllNotificationsRead()
        await(bea) { s -> s.getUnreadNotificationCount() == 0 }
    }

    private var beaIdentifier = ""

    private fun app(): Application = ApplicationProvider.getApplicationContext()

    private fun signUp(nickname: String): SpringViewModel {
        val vm = SpringViewModel(app())
        // A random UUID in the e-mail makes each sign-up a new account, even for a nickname used
        // before.
        val identifier = "${nickname.lowercase()}-${UUID.randomUUID()}@example.com"
        if (nickname == "Bea") beaIdentifier = identifier
        vm.registerBackend(identifier, PASSWORD, nickname, null)
        await(vm) { it.isLoggedIn && it.myProfile.nickname == nickname }
        return vm
    }

    // Runs the main looper until the state meets the condition; network replies arrive on other
    // threads, so real time passes between turns.
    private fun await(vm: SpringViewModel, condition: (SpringUiState) -> Boolean) {
        // The 30-second deadline makes check throw with the last state instead of looping for
        // ever.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition(vm.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "Timed out; state: ${vm.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        private const val PASSWORD = "password123"

        /**
         * The companion's init runs as the test class is initialized, so TestBackend is started
         * before any test runs.
         */
        init {
            com.selbelia.spring.TestBackend.start()
        }
    }
}
