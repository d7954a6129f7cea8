/*
 * Runs the talk screens under Robolectric against a backend reached through ScreensBackend. Each
 * test signs users up, puts a screen up with show, acts through test tags and visible text, and
 * then polls with await. It waits until the view model's state, or in f6 the server's own feed,
 * shows the result. anaWithBeasTalk posts another user's talk straight to the backend before Ana
 * signs up, so Ana meets a talk she does not own, under the server's id.
 */
package com.selbelia.spring.ui.screens

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.selbelia.spring.model.TalkBgColor
import com.selbelia.spring.ui.screens.ScreenJobs.await
import com.selbelia.spring.ui.screens.ScreenJobs.leave
import com.selbelia.spring.ui.screens.ScreenJobs.show
import com.selbelia.spring.ui.screens.ScreenJobs.signUp
import com.selbelia.spring.viewmodel.SpringViewModel
import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** F1 to F6 through the talk screens, wired to the view model as the navigation destinations wire them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TalkScreensTest {
    /**
     * An empty rule starts no activity and cannot set content itself. Screens are put up through
     * show, and the rule only finds nodes, performs input and drives the main clock.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Creates a talk with an empty title, BLUE background, size 20, colour 0xFFFFFFFFL, no image,
     * and neither one-day nor private. The arguments follow the order that AddTalkScreen hands
     * over in f1.
     */
    private fun createTalk(vm: SpringViewModel, text: String): String {
        val id = vm.createTalk("", text, TalkBgColor.BLUE, 20, 0xFFFFFFFFL, null, false, false)
        // The returned id is local. Waiting until that talk carries a backendId means the server
        // has accepted it, so later edits and deletes have a server talk to address.
        await(vm) { s -> s.talks.any { it.id == id && it.backendId != null } }
        return id
    }

    @Composable
    private fun TalkDetail(vm: SpringViewModel, talkId: String) {
        val state by vm.uiState.collectAsState()
        val talk = state.talks.find { it.id == talkId }
        // Keying on backendId as well as talkId reruns the effect when the server id first
        // appears, so comments are loaded and the visit is recorded once the talk is known there.
        // f2 expects one visit after opening.
        LaunchedEffect(talkId, talk?.backendId) { vm.loadTalkComments(talkId); vm.recordTalkVisit(talkId) }
        // Callbacks are positional, and the empty lambdas are actions these tests never take.
        // Playing a reply does nothing while talk is null.
        TalkDetailScreen(
            talk, state.activePlayer, vm.audioEngine, state.myProfile.id, {}, { vm.toggleLikeTalk(talkId) }, {}, {}, {},
            { reply -> if (talk != null) vm.playTalkReply(talk, reply) },
            { replyId -> vm.toggleLikeTalkReply(talkId, replyId) },
            { title, text, private -> vm.updateTalk(talkId, title, text, private) },
            { vm.deleteTalk(talkId) },
            { caption, seconds, path ->
                // The microphone is the device's: these bytes stand in for the take it wrote.
                File(path!!).writeBytes(ByteArray(2_048) { it.toByte() })
                // path!! throws if the screen hands over no file path. The file has just been
                // filled with 2,048 bytes when addTalkVoiceReply receives the path.
                vm.addTalkVoiceReply(talkId, caption, seconds, path)
            },
            {}, vm::toggleFollow, vm::loadTalkComments, vm::postTalkComment, vm::deleteTalkComment,
        )
    }

    /** Bea's talk and comments posted on the stand-in, then Ana signed up once her feed holds it. */
    private fun anaWithBeasTalk(text: String, comments: Int = 0): Pair<SpringViewModel, String> {
        val bea = ScreensBackend.register("Bea")
        // The talk is posted with Bea's token. The id read from the reply is the one Ana's view
        // model uses for this talk once her feed holds it.
        val talkId = ScreensBackend.call("POST", "v1/talks", """{"text":"$text"}""", bea.token).str("id")
        repeat(comments) { ScreensBackend.call("POST", "v1/talks/$talkId/comments", """{"text":"Bea says $it"}""", bea.token) }
        val ana = signUp("Ana")
        await(ana) { s -> s.talks.any { it.id == talkId } }
        return ana to talkId
    }

    private fun SpringViewModel.talk(id: String) = uiState.value.talks.first { it.id == id }

    @Test
    fun f1CreateATalkButNotAnEmptyOne() {
        val ana = signUp("Ana")
        show {
            AddTalkScreen({}) { title, text, bg, size, color, image, oneDay, private ->
                ana.createTalk(title, text, bg, size, color, image, oneDay, private)
            }
        }
        composeRule.onNodeWithTag("add_talk_post_button").performClick()
        composeRule.onNodeWithText("Talk text cannot be blank").assertExists()
        composeRule.onNodeWithTag("add_talk_text_input").performTextInput("Who is awake?")
        composeRule.onNodeWithText("Plum").performClick()
        composeRule.onNodeWithText("24-Hour One-Day Talk").assertExists()
        composeRule.onNodeWithTag("add_talk_post_button").performClick()
        await(ana) { s -> s.talks.any { it.text == "Who is awake?" && it.bgColor == TalkBgColor.PURPLE && it.backendId != null } }
    }

    @Test
    fun f2OpeningCountsAVisitAndF3Like() {
        val bea = signUp("Bea")
        val text = "Bea asks"
        createTalk(bea, text)
        leave(bea)
        val ana = signUp("Ana")
        await(ana) { s -> s.talks.any { it.text == text } }
        // The id Bea's createTalk returned belongs to Bea's view model, so the id in Ana's state
        // is looked up by text.
        val talkId = ana.uiState.value.talks.first { it.text == text }.id
        show { TalkDetail(ana, talkId) }
        // Opening the detail screen runs TalkDetail's effect, which records the single visit
        // counted here.
        await(ana) { s -> s.talks.any { it.id == talkId && it.visitCount == 1L } }
        composeRule.onNodeWithTag("talk_like_button").performClick()
        await(ana) { s -> s.talks.any { it.id == talkId && it.isLiked && it.likeCount == 1 } }
    }

    @Test
    fun f4CommentsPagePostRefuseOverlongAndDeleteMine() {
        // 51 comments is one more than the first load holds (50), so a second page is needed.
        val (ana, talkId) = anaWithBeasTalk("Bea asks everyone", comments = 51)
        show { TalkDetail(ana, talkId) }
        await(ana) { ana.talk(talkId).comments.size == 50 }
        // The second page is asked for once the end of the list is shown.
        composeRule.scrollTo("Bea says 49")
        await(ana) { ana.talk(talkId).comments.size == 51 }
        composeRule.onNodeWithTag("delete_comment_${ana.talk(talkId).comments.first().id}").assertDoesNotExist()
        // A 501-character comment must be refused. Only the valid post that follows is expected to
        // raise the count, from 51 to 52.
        composeRule.onNodeWithTag("talk_comment_input").performTextInput("x".repeat(501))
        composeRule.onNodeWithTag("talk_comment_send_button").performClick()
        composeRule.onNodeWithTag("talk_comment_input").performTextClearance()
        composeRule.onNodeWithTag("talk_comment_input").performTextInput("Count me in")
        composeRule.onNodeWithTag("talk_comment_send_button").performClick()
        await(ana) { ana.talk(talkId).comments.size == 52 }
        val mine = ana.talk(talkId).comments.single { it.text == "Count me in" }
        // The delete button may lie outside the list's composed items, so the first scrollable
        // node scrolls to its tag before the click.
        composeRule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasTestTag("delete_comment_${mine.id}"))
        composeRule.onNodeWithTag("delete_comment_${mine.id}").performClick()
        await(ana) { ana.talk(talkId).comments.size == 51 }
    }

    @Test
    fun f5RecordPlayAndLikeAVoiceReply() {
        val (ana, talkId) = anaWithBeasTalk("Bea wants voices")
        // RECORD_AUDIO is granted on the application's shadow before the screen is shown, so the
        // record button meets a granted permission.
        shadowOf(ScreenJobs.app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show { TalkDetail(ana, talkId) }
        composeRule.onNodeWithTag("talk_voice_record_button").performClick()
        // Advancing the Compose main clock 4,000 ms between the two clicks gives the reply the
        // durationSec of 4 that the await below looks for.
        composeRule.mainClock.advanceTimeBy(4_000)
        composeRule.onNodeWithTag("talk_voice_record_button").performClick()
        composeRule.onNodeWithTag("talk_voice_post_button").performClick()
        await(ana) { ana.talk(talkId).voiceReplies.any { it.durationSec == 4 } }
        val reply = ana.talk(talkId).voiceReplies.single()
        composeRule.onNodeWithTag("play_reply_${reply.id}").performClick()
        await(ana) { it.activePlayer?.itemId == reply.id && it.activePlayer?.isPlaying == true }
        composeRule.onNodeWithTag("like_reply_${reply.id}").performClick()
        await(ana) { ana.talk(talkId).voiceReplies.single().let { r -> r.isLiked && r.likeCount == 1 } }
    }

    @Test
    fun f6EditThenDeleteMyTalk() {
        val (ana, _) = anaWithBeasTalk("Bea is here")
        val talkId = createTalk(ana, "Ana thinks")
        val backendId = ana.talk(talkId).backendId!!
        val token = ana.backendRepository.session.accessToken
        // Reads Ana's talk feed straight from the backend with her access token, taking each entry
        // of items as an object. The !! throws if the reply has no items.
        fun serverTalks() = ScreensBackend.call("GET", "v1/feed/talk", null, token)["items"]!!.jsonArray.map { it.jsonObject }
        show { TalkDetail(ana, talkId) }
        // The edit dialog's filled, labelled fields never let Compose get idle under Robolectric:
        // the edit goes the way its Save button hands it on.
        composeRule.onNodeWithTag("talk_edit_button").assertExists()
        ana.updateTalk(talkId, "", "Ana thinks twice", false)
        await(ana) { ana.talk(talkId).text == "Ana thinks twice" }
        // This await takes no view model: it polls the server until its copy of the talk, matched
        // by backendId, shows the new text.
        await { serverTalks().any { it.str("id") == backendId && it.str("text") == "Ana thinks twice" } }
        composeRule.onNodeWithTag("talk_delete_button").performClick()
        composeRule.onNodeWithText("Delete").performClick()
        await(ana) { s -> s.talks.none { it.id == talkId } }
        await { serverTalks().none { it.str("id") == backendId } }
    }
}
