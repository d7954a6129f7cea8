package com.selbelia.spring.ui.screens

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import java.io.File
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
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private fun createTalk(vm: SpringViewModel, text: String): String {
        val id = vm.createTalk("", text, TalkBgColor.BLUE, 20, 0xFFFFFFFFL, null, false, false)
        await(vm) { s -> s.talks.any { it.id == id && it.backendId != null } }
        return id
    }

    @Composable
    private fun TalkDetail(vm: SpringViewModel, talkId: String) {
        val state by vm.uiState.collectAsState()
        val talk = state.talks.find { it.id == talkId }
        LaunchedEffect(talkId) { vm.loadTalkComments(talkId); vm.recordTalkVisit(talkId) }
        TalkDetailScreen(
            talk, state.activePlayer, vm.audioEngine, state.myProfile.id, {}, { vm.toggleLikeTalk(talkId) }, {}, {}, {},
            { reply -> if (talk != null) vm.playTalkReply(talk, reply) },
            { replyId -> vm.toggleLikeTalkReply(talkId, replyId) },
            { title, text, private -> vm.updateTalk(talkId, title, text, private) },
            { vm.deleteTalk(talkId) },
            { caption, seconds, path ->
                // The microphone is the device's: these bytes stand in for the take it wrote.
                File(path!!).writeBytes(ByteArray(2_048) { it.toByte() })
                vm.addTalkVoiceReply(talkId, caption, seconds, path)
            },
            {}, vm::toggleFollow, vm::loadTalkComments, vm::postTalkComment, vm::deleteTalkComment,
        )
    }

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
        val talkId = ana.uiState.value.talks.first { it.text == text }.id
        show { TalkDetail(ana, talkId) }
        await(ana) { s -> s.talks.any { it.id == talkId && it.visitCount == 1L } }
        composeRule.onNodeWithTag("talk_like_button").performClick()
        await(ana) { s -> s.talks.any { it.id == talkId && it.isLiked && it.likeCount == 1 } }
    }

}
