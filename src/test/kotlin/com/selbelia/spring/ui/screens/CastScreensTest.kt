/*
 * Tests the cast screens against the test backend, with each user signed up through ScreenJobs and
 * driven through a SpringViewModel. Most tests compose one screen with show and wire its callbacks
 * to the model. One test launches MainActivity to follow the player out onto home. publishAs
 * creates a cast as one user, and leave signs that user out. A second user then waits for the cast
 * in its own feed before the screen opens, so publishing comes first. The tall screen qualifier
 * keeps more of each screen laid out.
 */
package com.selbelia.spring.ui.screens

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.ViewModelProvider
import com.selbelia.spring.SpringStart
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.selbelia.spring.ui.screens.ScreenJobs.await
import com.selbelia.spring.ui.screens.ScreenJobs.leave
import com.selbelia.spring.ui.screens.ScreenJobs.show
import com.selbelia.spring.ui.screens.ScreenJobs.signUp
import com.selbelia.spring.viewmodel.SpringViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** E1 to E6 through the cast screens, wired to the view model as the navigation destinations wire them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CastScreensTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Signs the user up, writes the bytes to a temporary .m4a file and publishes it with a
     * 45-second length. It then waits until the callback hands back the cast id.
     */
    private fun publishAs(nickname: String, title: String, bytes: ByteArray = ByteArray(2_048) { it.toByte() }): Pair<SpringViewModel, String> {
        val vm = signUp(nickname)
        val audio = File.createTempFile("cast", ".m4a").apply { writeBytes(bytes) }
        var castId: String? = null
        vm.publishCast(title, listOf("Talk"), 45, null, audio.path) { castId = it }
        await(vm) { castId != null }
        return vm to castId!!
    }

    /** Bea's cast opened by Ana on its detail page. */
    private fun openBeasCast(): Pair<SpringViewModel, String> {
        // The first user publishes and signs out before the second signs up, so the second reaches
        // the cast only through its feed.
        val (bea, castId) = publishAs("Bea", "Night talk")
        leave(bea)
        val ana = signUp("Ana")
        // The detail screen takes its item from state.casts, so the cast must be there before the
        // screen is shown.
        await(ana) { s -> s.casts.any { it.id == castId } }
        show { CastDetail(ana, castId) }
        return ana to castId
    }

    @Composable
    private fun CastDetail(vm: SpringViewModel, castId: String) {
        val state by vm.uiState.collectAsState()
        // Keyed on castId, so the replies load once per cast, not on every recomposition.
        LaunchedEffect(castId) { vm.loadCastReplies(castId) }
        CastDetailScreen(
            item = state.casts.firstOrNull { it.id == castId },
            activePlayer = state.activePlayer,
            spBalance = state.spBalance,
            onBack = {},
            onPlay = { cast -> if (vm.uiState.value.activePlayer?.itemId == cast.id) vm.togglePlayerPlayPause() else vm.playCast(cast) },
            onSync = vm::seekPlayer,
            onLiked = { vm.toggleLikeCast(castId) },
            onDownload = { vm.toggleSaveCast(castId) },
            onComment = { vm.addCastReply(castId, it) },
            onGift = { vm.giftSpToCast(castId, it) },
            onProfile = {},
            onBuySp = {},
        )
    }

    @Test
    fun e1PlayPauseSeekAndClose() {
        val (ana, castId) = openBeasCast()
        // The first click starts this cast and the second pauses it, through the toggle in onPlay.
        composeRule.onNodeWithTag("cast_detail_play_button").performClick()
        await(ana) { it.activePlayer?.itemId == castId && it.activePlayer!!.isPlaying }
        composeRule.onNodeWithTag("cast_detail_play_button").performClick()
        await(ana) { it.activePlayer?.isPlaying == false }
        // Sets the seek slider to 20, which the player must report as currentSec 20.
        composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        await(ana) { it.activePlayer?.currentSec == 20 }
        ana.closePlayer()
        await(ana) { it.activePlayer == null }
    }

    @Test
    fun e1ThePlayingCastStaysOnHomeAsABar() {
        // 45 s of 8 kHz 8-bit mono silence in a WAV file, which the player can play.
        val wav = java.nio.ByteBuffer.allocate(44 + 360_000).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 360_000)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(8_000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(360_000).array().also { it.fill(128.toByte(), 44) }
        // The WAV is a 44-byte header followed by 360,000 sample bytes, filled from byte 44 on so
        // the header stays intact. Its 45 s match the length that publishCast receives.
        val (bea, castId) = publishAs("Bea", "Rainy Jazz", wav)
        leave(bea)
        // This user runs in the full MainActivity, so leaving the detail keeps the player bar on
        // home.
        val activity = ScreenJobs.launchMainActivity(ScreenJobs.appUser("Ana"))
        val ana = ViewModelProvider(activity)[SpringViewModel::class.java]
        fun waitUntil(condition: () -> Boolean) = SpringStart.waitUntil(composeRule, condition = condition)
        waitUntil { ana.uiState.value.casts.any { it.id == castId } }
        composeRule.onNodeWithText("Cast").performClick()
        composeRule.scrollTo("Rainy Jazz").performClick()
        composeRule.onNodeWithTag("cast_detail_play_button").performClick()
        waitUntil { ana.uiState.value.activePlayer?.isPlaying == true }
        // Back leaves the detail; the wait below confirms that its play button is gone and only
        // the bar remains.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { composeRule.onAllNodesWithTag("cast_detail_play_button").fetchSemanticsNodes().isEmpty() }
        composeRule.onNodeWithContentDescription("Pause").performClick()
        waitUntil { composeRule.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ana.uiState.value.activePlayer?.isPlaying == false)
        composeRule.onNodeWithContentDescription("Play").performClick()
        waitUntil { composeRule.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ana.uiState.value.activePlayer?.isPlaying == true)
        // The clickable bar itself, found as the node holding the Close player icon. Clicking it
        // opens the detail again.
        composeRule.onNode(hasClickAction() and hasAnyDescendant(hasContentDescription("Close player"))).performClick()
        waitUntil { composeRule.onAllNodesWithTag("cast_detail_play_button").fetchSemanticsNodes().isNotEmpty() }
        activity.onBackPressedDispatcher.onBackPressed()
        // Retried until the click lands, since the bar returns only after the detail has closed.
        waitUntil { runCatching { composeRule.onNodeWithContentDescription("Close player").performClick() }.isSuccess }
        waitUntil { ana.uiState.value.activePlayer == null }
        composeRule.onNodeWithContentDescription("Close player").assertDoesNotExist()
    }

    @Test
    fun e2LikeAndBookmark() {
        val (ana, castId) = openBeasCast()
        composeRule.onNodeWithTag("cast_detail_like_button").performClick()
        composeRule.onNodeWithTag("cast_detail_save_button").performClick()
        // likeCount is 1 because only this user liked the fresh cast.
        await(ana) { s -> s.casts.any { it.id == castId && it.isLiked && it.likeCount == 1 && it.isSaved } }
    }

    @Test
    fun e3PostAReply() {
        val (ana, castId) = openBeasCast()
        composeRule.onNodeWithTag("cast_reply_input").performTextInput("Lovely voice")
        composeRule.onNodeWithTag("cast_reply_send_button").performClick()
        await(ana) { s -> s.casts.first { it.id == castId }.replies.any { it.text == "Lovely voice" && !it.id.startsWith("cr_") } }
        composeRule.onAllNodesWithText("Lovely voice").onFirst().assertExists()
    }

    @Test
    fun e4AGiftLowersTheBalanceAndOneAboveItIsRefused() {
        // The test backend starts each wallet at 10,000 Sp: a Rose (5,000) goes through, a Shooting Star (25,000) can't.
        val (ana, castId) = openBeasCast()
        composeRule.onNodeWithTag("cast_detail_gift_button").performClick()
        composeRule.onNodeWithText("Rose").performClick()
        // 10,000 less the 5,000 Rose leaves 5,000, and the cast's gift count becomes 5,000.
        await(ana) { it.spBalance == 5_000 && it.casts.first { c -> c.id == castId }.giftCount == 5_000 }
        // The app lowers the balance before the server answers; the server's wallet follows.
        await(ana) { runBlocking { ana.backendRepository.wallet() }.availableBalance == 5_000L }
        composeRule.onNodeWithTag("cast_detail_gift_button").performClick()
        composeRule.onNodeWithText("Shooting Star").performClick()
        // The 25,000 gift is above the 5,000 left, so it is refused and the balance checked below
        // stays unchanged.
        await(ana) { it.snackbarMessage == "Not enough Sp. Top-ups are currently unavailable." }
        assertEquals(5_000, ana.uiState.value.spBalance)
    }

    @Test
    fun e5ShortTitleIsRefusedThenARecordingIsPublished() {
        val bea = signUp("Bea")
        // Granted before the screen is composed, so the record button can start a take.
        shadowOf(ScreenJobs.app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var published: String? = null
        show {
            val state by bea.uiState.collectAsState()
            // The publish callback writes 4,096 bytes to the path the screen hands it, then
            // publishes as this user.
            AddCastScreen(bea.audioEngine, state.isPublishingCast, {}, { title, tags, seconds, cover, audio ->
                // The microphone is the device's: these bytes stand in for the take it wrote.
                File(audio!!).writeBytes(ByteArray(4_096) { it.toByte() })
                bea.publishCast(title, tags, seconds, cover, audio) { published = it }
            }, bea::showMessage)
        }
        // "Hi" has two characters, below the three the message asks for, so publishing is refused
        // on screen.
        composeRule.onNodeWithTag("add_cast_title_input").performTextInput("Hi")
        composeRule.onNodeWithTag("add_cast_publish_button").performClick()
        composeRule.onNodeWithText("Title must be 3 to 20 characters.").assertExists()

        // Appended to the field, giving "Hi there", eight characters.
        composeRule.onNodeWithTag("add_cast_title_input").performTextInput(" there")
        composeRule.onNodeWithTag("add_cast_record_button").performClick()
        // The compose clock moves 31 s between start and stop, so the take gets a length without
        // real waiting.
        composeRule.mainClock.advanceTimeBy(31_000)
        composeRule.onNodeWithTag("add_cast_record_button").performClick()
        composeRule.onNodeWithTag("add_cast_publish_button").performClick()
        await(bea) { published != null }
        await(bea) { s -> s.casts.any { it.id == published && it.title == "Hi there" } }
    }

    @Test
    fun e6DeleteMyCast() {
        val (_, castId) = publishAs("Bea", "Old take")
        // A restart restores the session, and its one feed sync brings the cast from the server.
        val bea = SpringViewModel(ScreenJobs.app())
        await(bea) { s -> s.isLoggedIn && s.casts.any { it.id == castId } }
        show {
            val state by bea.uiState.collectAsState()
            // Every callback is a no-op except bea::deleteCast; the arguments are positional.
            ProfileScreen(
                state.myProfile, true, state.casts, state.talks, state.liveRecordings, state.isLoadingLiveRecordings,
                state.deletingLiveRecordingRoomId, state.deletingCastId, 0, bea.audioEngine,
                {}, {}, {}, { _, _ -> }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, bea::deleteCast, { _, _ -> }, {},
            )
        }
        // Each cast's delete button carries the cast id in its tag; Delete then confirms.
        composeRule.onNodeWithTag("delete_cast_$castId").performClick()
        composeRule.onNodeWithText("Delete").performClick()
        await(bea) { s -> s.casts.none { it.id == castId } && s.snackbarMessage == "Cast deleted." }
        // Asks the server's cast feed directly. Ids come back as JSON strings, so the quotes are
        // trimmed before comparing.
        assertTrue(runBlocking { bea.backendRepository.feed(kind = "cast") }.items.none { it["id"].toString().trim('"') == castId })
    }
}
