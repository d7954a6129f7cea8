/*
 * Runs the profile, follow, block, direct-message, voice-vote, followers, profile-edit,
 * voice-recording and fan-board flows against the backend with view models made by ScreenJobs.
 * signUp gives a signed-in model, leave signs one out so the next user can sign in on the same
 * device, show hosts a composable in a fresh activity, and await turns the main looper until the
 * state matches. Most profile tests start from anaOnBeasProfile: one user publishes a cast, a talk
 * and a voice profile and leaves, then a second signs in and views that profile through Profile.
 * Where a dialog or form keeps Compose from going idle, the test calls the model method the button
 * would call.
 */
package com.selbelia.spring.ui.screens

import android.Manifest
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.selbelia.spring.model.TalkBgColor
import com.selbelia.spring.ui.screens.ScreenJobs.await
import com.selbelia.spring.ui.screens.ScreenJobs.leave
import com.selbelia.spring.ui.screens.ScreenJobs.show
import com.selbelia.spring.ui.screens.ScreenJobs.signUp
import com.selbelia.spring.viewmodel.SpringViewModel
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** G1 to G8 and G10 through the people screens, wired to the view model as the navigation destinations wire them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class PeopleScreensTest {
    /**
     * No activity of its own: each show call builds one, and the rule finds nodes in it.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Wires ProfileScreen to vm for the callbacks these tests use; every other callback is a
     * no-op. It shows myProfile when userId is the signed-in user's, otherwise the matching entry
     * in users, which is null until loadPublicProfile has fetched it. The message callback posts a
     * private fan-board message and reports done(true) without waiting for the server.
     */
    @Composable
    private fun Profile(vm: SpringViewModel, userId: String) {
        val state by vm.uiState.collectAsState()
        // The check reads uiState.value rather than the collected state, so the effect restarts
        // only when userId changes and never loads one's own profile as a public one.
        LaunchedEffect(userId) { if (userId != vm.uiState.value.myProfile.id) vm.loadPublicProfile(userId) }
        val mine = userId == state.myProfile.id
        ProfileScreen(
            if (mine) state.myProfile else state.users.find { it.id == userId }, mine, state.casts, state.talks,
            state.liveRecordings, state.isLoadingLiveRecordings, state.deletingLiveRecordingRoomId, state.deletingCastId,
            state.fanBoards[userId]?.size ?: 0, vm.audioEngine, {}, { vm.toggleFollow(userId) }, { vm.toggleBlockUser(userId) },
            { message, done -> vm.postFanBoardMessage(userId, message, null, true); done(true) },
            {}, {}, {}, {}, {}, {}, {}, {}, vm::refreshLiveRecordings, {}, {}, vm::deleteLiveRecording, vm::deleteCast,
            { trait, done -> vm.rateUserVoice(userId, trait, done) }, vm::downloadLiveRecording,
        )
    }

    /** Bea with a cast, a talk and a voice profile, then Ana signed in with Bea's profile open. */
    private fun anaOnBeasProfile(): Pair<SpringViewModel, String> {
        // bea publishes everything first and then leaves, since the device holds one session at a
        // time.
        val bea = signUp("Bea")
        val beaId = bea.uiState.value.myProfile.id
        // The same 2048-byte temp file is used for the cast's audio and for the voice profile's
        // recording.
        val audio = File.createTempFile("cast", ".m4a").apply { writeBytes(ByteArray(2_048) { it.toByte() }) }
        var castId: String? = null
        bea.publishCast("Bea sings", listOf("Song"), 45, null, audio.path) { castId = it }
        // publishCast reports the new id through its callback; waiting for it means the cast
        // exists before the talk is made.
        await(bea) { castId != null }
        val talkId = bea.createTalk("", "Bea wonders", TalkBgColor.BLUE, 20, 0xFFFFFFFFL, null, false, false)
        // createTalk returns a local id at once; backendId is set only once the server has the
        // talk.
        await(bea) { s -> s.talks.any { it.id == talkId && it.backendId != null } }
        bea.saveVoiceProfile(5, audio.path)
        val beaToken = bea.backendRepository.session.accessToken
        // The server's copy of the voice profile is checked with bea's token, read before leave
        // ends that session.
        await { runCatching { ScreensBackend.call("GET", "v1/users/$beaId/voice-profile", null, beaToken) }.isSuccess }
        leave(bea)
        val ana = signUp("Ana")
        // The id is set before show, so the first composition already loads bea's profile.
        shownUserId.value = beaId
        show { Profile(ana, shownUserId.value) }
        // Both bea's profile and her cast must have arrived before any test looks at the screen.
        await(ana) { s -> s.users.any { it.id == beaId } && s.casts.any { it.title == "Bea sings" } }
        return ana to beaId
    }

    /** The profile the test shows. */
    private val shownUserId = mutableStateOf("")

    /**
     * Precondition: the user is already in users, or first throws; tests call it only after
     * anaOnBeasProfile has loaded bea.
     */
    private fun SpringViewModel.user(id: String) = uiState.value.users.first { it.id == id }

    @Test
    fun g1ViewAnothersProfile() {
        val (ana, beaId) = anaOnBeasProfile()
        composeRule.onNodeWithText("Bea sings").assertExists()
        // The voice path becomes an http address once the server's copy is known, and only then is
        // play pressed.
        await(ana) { ana.user(beaId).voiceFilePath?.startsWith("http") == true }
        composeRule.onNodeWithTag("profile_voice_play").performClick()
        composeRule.onNodeWithText("Talk").performClick()
        composeRule.onNodeWithText("Bea wonders").assertExists()
        composeRule.onNodeWithText("Live").performClick()
        // On someone else's profile the Live tab shows only this notice instead of downloads.
        composeRule.onNodeWithText("Saved Live downloads are only available on your profile.").assertExists()
    }

    @Test
    fun g2FollowThenUnfollowChangesBothCounts() {
        val (ana, beaId) = anaOnBeasProfile()
        val token = ana.backendRepository.session.accessToken
        // follower_count is read as the primitive's content, so it is compared with the strings 1
        // and 0.
        fun serverFollowers() = ScreensBackend.call("GET", "v1/users/$beaId", null, token).str("follower_count")
        composeRule.onNodeWithTag("profile_follow_button").performClick()
        // The app's counts change before the server's, so each side is awaited on its own, after
        // following and again after unfollowing.
        await(ana) { s -> s.myProfile.followingCount == 1 && ana.user(beaId).let { it.isFollowing && it.followerCount == 1 } }
        await { serverFollowers() == "1" }
        // After following, the same button reads Unfollow.
        composeRule.onNodeWithText("Unfollow").performClick()
        await(ana) { s -> s.myProfile.followingCount == 0 && ana.user(beaId).let { !it.isFollowing && it.followerCount == 0 } }
        await { serverFollowers() == "0" }
    }

    @Test
    fun g3BlockThenUnblock() {
        val (ana, beaId) = anaOnBeasProfile()
        composeRule.onNodeWithTag("profile_block_button").performClick()
        await(ana) { s -> s.users.any { it.id == beaId && it.isBlocked } }
        // Blocking relabels the button Unblock.
        composeRule.onNodeWithText("Unblock").performClick()
        await(ana) { s -> s.users.any { it.id == beaId && !it.isBlocked } }
    }

    @Test
    fun g10ADirectMessageIsAPrivatePostOnTheirFanBoard() {
        val (ana, beaId) = anaOnBeasProfile()
        // A dialog with a text field never lets Compose get idle under Robolectric: the message
        // goes the way the profile's Message dialog hands it on.
        composeRule.onNodeWithTag("profile_message_button").assertExists()
        // The last argument true makes the post private, which is what the board entry is checked
        // for.
        ana.postFanBoardMessage(beaId, "Hi Bea", null, true)
        await(ana) { s -> s.fanBoards[beaId].orEmpty().any { it.text == "Hi Bea" && it.isPrivate } }
    }

    @Test
    fun g4VoteOnTheVoiceCharacter() {
        val (ana, beaId) = anaOnBeasProfile()
        composeRule.onNodeWithTag("profile_vote_input").performTextInput("Warm")
        composeRule.onNodeWithText("Save").performClick()
        // One vote for Warm gives that character 1 vote and records it as ana's own vote.
        await(ana) { s -> s.users.any { u -> u.id == beaId && u.myVoiceCharacterVote == "Warm" && u.voiceCharacterVotes.any { it.character == "Warm" && it.votes == 1 } } }
    }

    @Test
    fun g5FollowersList() {
        val ana = signUp("Ana")
        val anaId = ana.uiState.value.myProfile.id
        // ana leaves so bea can sign up on the same device; ana's id is kept for the follow.
        leave(ana)
        val bea = signUp("Bea")
        bea.loadPublicProfile(anaId)
        // bea waits until ana is in users before toggling the follow.
        await(bea) { s -> s.users.any { it.id == anaId } }
        bea.toggleFollow(anaId)
        await(bea) { it.myProfile.followingCount == 1 }
        // The app counts the follow before the server has it; the list comes from the server.
        await(bea) { runBlocking { bea.backendRepository.followers(anaId, count = 10) }.items.isNotEmpty() }
        // Fills connectionUsers with ana's followers from the server; bea, the one follower, must
        // then appear by nickname.
        bea.loadConnections(anaId, false)
        show {
            val state by bea.uiState.collectAsState()
            FollowersScreen(state.connectionUsers, state.connectionNextCursor, state.isDiscoveryLoading, false, {}, bea::toggleFollow, bea::loadMoreConnections, {}, {})
        }
        await(bea) { s -> s.connectionUsers.any { it.nickname == "Bea" } }
        composeRule.onNodeWithText("Bea").assertExists()
    }

    @Test
    fun g6EditMyProfileWithAPickedAvatar() {
        // EditProfileScreen's filled, labelled fields never let Compose get idle under Robolectric:
        // the save goes the way its Save button hands it on, with a photo the picker would give.
        val ana = signUp("Ana")
        val photo = Uri.parse("content://com.selbelia.spring.test/photos/42")
        // Robolectric's content resolver serves 512 bytes for this URI, as a picker's photo would
        // give.
        shadowOf(ScreenJobs.app().contentResolver).registerInputStream(photo, ByteArrayInputStream(ByteArray(512) { it.toByte() }))
        val profile = ana.uiState.value.myProfile
        // Ana never set a birthday, so none is shown or saved back.
        assertEquals("", profile.birthday)
        var saved: Boolean? = null
        // Country, gender and birthday go back unchanged, so only the nickname, the second text
        // and the photo differ.
        ana.updateMyProfile("Anna", "Hello", profile.country, profile.gender, profile.birthday, photo.toString()) { saved = it }
        // The avatar becomes an http address once the upload has reached the server.
        await(ana) { saved == true && it.myProfile.nickname == "Anna" && it.myProfile.customAvatarUri?.startsWith("http") == true }
    }

    @Test
    fun g7RecordAndSaveMyVoiceProfile() {
        val ana = signUp("Ana")
        // Granting RECORD_AUDIO lets the control start recording without a permission request.
        shadowOf(ScreenJobs.app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show {
            VoiceProfileScreen(ana.audioEngine, {}, {}) { seconds, path ->
                // The microphone is the device's: these bytes stand in for the take it wrote.
                File(path!!).writeBytes(ByteArray(2_048) { it.toByte() })
                ana.saveVoiceProfile(seconds, path)
            }
        }
        composeRule.onNodeWithTag("voice_profile_control").performClick()
        // First click starts, the test clock moves 6000 ms, second click stops: a 6-second take,
        // checked below as voiceDurationSec 6.
        composeRule.mainClock.advanceTimeBy(6_000)
        composeRule.onNodeWithTag("voice_profile_control").performClick()
        composeRule.onNodeWithTag("voice_profile_save").performClick()
        await(ana) { it.myProfile.voiceDurationSec == 6 && it.myProfile.voiceFilePath != null }
        // Others can play it: the server now has it.
        val anaId = ana.uiState.value.myProfile.id
        await { runCatching { ScreensBackend.call("GET", "v1/users/$anaId/voice-profile", null, ana.backendRepository.session.accessToken) }.isSuccess }
    }

    @Test
    fun g8FanBoardPostRefuseOverlongAndDelete() {
        val ana = signUp("Ana")
        val anaId = ana.uiState.value.myProfile.id
        show {
            val state by ana.uiState.collectAsState()
            LaunchedEffect(anaId) { ana.refreshFanBoard(anaId) }
            FanBoardScreen(state.myProfile, true, state.fanBoards[anaId].orEmpty(), {}, { text, mention, private ->
                ana.postFanBoardMessage(anaId, text, mention, private)
            }) { id -> ana.deleteFanBoardMessage(anaId, id) }
        }
        // No node shows the 101 characters, and the later post reads exactly Hello fans, so the
        // long entry left nothing in the field.
        composeRule.onNodeWithTag("fan_board_input").performTextInput("x".repeat(101))
        composeRule.onNodeWithText("x".repeat(101)).assertDoesNotExist()
        composeRule.onNodeWithTag("fan_board_input").performTextInput("Hello fans")
        composeRule.onNodeWithTag("fan_board_post").performClick()
        await(ana) { s -> s.fanBoards[anaId].orEmpty().any { it.text == "Hello fans" } }
        // A new user's board holds only the message just posted, so first is that one.
        val id = ana.uiState.value.fanBoards.getValue(anaId).first().id
        // The delete button is tagged with the message id, and the board must be empty after it.
        composeRule.onNodeWithTag("fan_delete_$id").performClick()
        await(ana) { s -> s.fanBoards[anaId].orEmpty().isEmpty() }
    }

}
