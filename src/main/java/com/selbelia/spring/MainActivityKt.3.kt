/*
 * Maps navigation destinations to screens by reading the route from the back stack entry and the
 * shared UI state, then turning screen callbacks into view model calls and navigation controller
 * moves. The small helpers above pass a cast detail route's id on to the view model. Callbacks are
 * wrapped in remember, keyed on the values they capture, so screens keep the same lambdas across
 * recompositions. Where navigation follows a model call, order matters: publishing pops after the
 * new id comes back, and deleting pops after the delete call.
 */
package com.selbelia.spring

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.selbelia.spring.navigation.CastDetailRoute
import com.selbelia.spring.navigation.ProfileRoute
import com.selbelia.spring.navigation.TalkDetailRoute
import com.selbelia.spring.ui.screens.AddCastScreen
import com.selbelia.spring.ui.screens.TalkDetailScreen
import com.selbelia.spring.viewmodel.SpringViewModel

// ─── Full screen lambdas ───────────────────────────────

private fun toggleCastLikeAction(model: SpringViewModel, route: CastDetailRoute) {
    model.toggleLikeCast(route.castId)
}

private fun toggleCastSaveAction(model: SpringViewModel, route: CastDetailRoute) {
    model.toggleSaveCast(route.castId)
}

private fun addCastReplyAction(model: SpringViewModel, route: CastDetailRoute, txt: String) {
    model.addCastReply(route.castId, txt)
}

/**
 * Returns the Boolean from giftSpToCast unchanged, so the caller decides how to react to a refused
 * gift.
 */
private fun giftCastAction(model: SpringViewModel, route: CastDetailRoute, gift: com.selbelia.spring.model.SpringGift): Boolean {
    return model.giftSpToCast(route.castId, gift)
}

@Composable
private fun addCastScreenContent(
    model: SpringViewModel,
    controller: NavHostController,
    state: State<SpringUiState>,
    scope: AnimatedContentScope,
    it: NavBackStackEntry,
) {
    AddCastScreen(
        audioEngine = model.audioEngine,
        isPublishing = state.value.isPublishingCast,
        onBack = remember(controller) { { controller.popBackStack() } },
        onPublish = remember(model, controller) { { title: String, hashTags: List<String>, tabId: Int, tabCategory: String?, sound: String? -> 
            // After publishing, replace this screen with the new cast's detail screen
            model.publishCast(title, hashTags, tabId, tabCategory, sound) { newId ->
                controller.popBackStack()
                // Popping first means pressing back on the detail screen skips the add form. This
                // navigate runs only when publishCast invokes its callback with the new id.
                controller.navigate(CastDetailRoute(newId))
            }
        } },
        onToggleSave = remember(model) { { id: String -> model.toggleSaveCast(id) } }
    )
}

@Composable
private fun talkDetailScreenContent(
    model: SpringViewModel,
    controller: NavHostController,
    state: State<SpringUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<TalkDetailRoute>()
    // This is null when the id is not in the state's talks list, for example before talks load.
    // The screen then receives null, and onPlayReply does nothing.
    val talk = state.value.talks.find { it.id == route.talkId }
    
    // Keyed on talkId, so replies load when the screen is entered and again only if the route's
    // talk id changes, not on every recomposition.
    LaunchedEffect(route.talkId) {
        model.loadTalkReplies(route.talkId)
    }
    
    TalkDetailScreen(
        talk = talk,
        activePlayer = state.value.activePlayer,
        audioEngine = model.audioEngine,
        currentUserId = state.value.myProfile.id,
        onBack = remember(controller) { { controller.popBackStack() } },
        onToggleLike = remember(model, route) { { model.toggleLikeTalk(route.talkId) } },
        onIncrementShJoin = remember(model) { model::incrementShJoin },
        onIncrementShShare = remember(model) { model::incrementShShare },
        onIncrementShCopy = remember(model) { model::incrementShCopy },
        onPlayReply = remember(talk, model) { { reply -> if(talk != null) model.playTalkReply(talk, reply) } },
        onToggleLikeReply = remember(model, route) { { replyId -> model.toggleLikeTalkReply(route.talkId, replyId) } },
        onEditTalk = remember(model, route) { { title, concept, pub -> model.updateTalk(route.talkId, title, concept, pub) } },
        onDeleteTalk = remember(model, route, controller) { { 
            // The delete is requested before the screen is popped, so leaving happens only after
            // the view model has been told.
            model.deleteTalk(route.talkId)
            controller.popBackStack()
        } },
        onSyncAddReply = remember(model, route) { { caption, durationMs, filePath ->
            model.addTalkVoiceReply(route.talkId, caption, durationMs, filePath)
        } },
        onNavigateToProfile = remember(controller) { { userId -> controller.navigate(ProfileRoute(userId)) } },
        onToggleFollow = remember(model) { { userId -> model.toggleFollowUser(userId) } }
    )
}
