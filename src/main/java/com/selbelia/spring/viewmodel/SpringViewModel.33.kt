/*
 * Keeps one immutable UI state in a StateFlow and changes it by copying the talk list, replacing
 * only the entry whose id matches. Talk likes are shown at once and then sent to the backend
 * repository, and the earlier values come back if that call throws. Visit counts are written into
 * state only after the backend returns them. Voice replies and reply likes change local state
 * only. Backend work runs only when the repository session has a non-blank access token, and
 * coroutine cancellation is always rethrown rather than handled as a failure.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.TalkVoiceReply
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository(application)

    /**
     * Every change goes through update, which reruns its lambda if another update lands first, so
     * each copy starts from the latest state.
     */
    private val _uiState = MutableStateFlow(SpringUiState())

    fun toggleLikeTalk(talkId: String) {
        // An unknown id does nothing. The snapshot taken here is what the rollback restores, so it
        // brings back the exact earlier flag and count rather than reversing the step.
        val current = _uiState.value.talks.firstOrNull { it.id == talkId } ?: return
        val shouldLike = !current.isLiked
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map { talk ->
                    if (talk.id == talkId) {
                        talk.copy(
                            isLiked = shouldLike,
                            likeCount = (talk.likeCount + if (shouldLike) 1 else -1).coerceAtLeast(0)
                        )
                    } else {
                        talk
                    }
                }
            )
        }

        val backendId = current.backendId
        // The local toggle above has already happened, so a missing token or backend id only skips
        // the sync.
        if (backendRepository.session.accessToken.isNullOrBlank() || backendId == null) return
        // The request sends backendId, while state is matched by the local talkId.
        viewModelScope.launch {
            try {
                backendRepository.setTalkLiked(
                    talkId = backendId,
                    liked = shouldLike,
                    idempotencyKey = "talk-like-$talkId-${UUID.randomUUID()}"
                )
            } catch (error: CancellationException) {
                // Rethrowing keeps cancellation, such as the scope being cleared, out of the
                // generic handler below, so it neither rolls back nor sets a sync message.
                throw error
            } catch (error: Exception) {
                // Roll back the optimistic like state.
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map { talk ->
                            if (talk.id == talkId) talk.copy(isLiked = current.isLiked, likeCount = current.likeCount) else talk
                        },
                        talkSyncMessage = error.message ?: "Talk like sync failed"
                    )
                }
            }
        }
    }

    fun recordTalkVisit(talkId: String) {
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val view = backendRepository.recordTalkVisit(
                    talkId = talkId,
                    idempotencyKey = "talk-visit-${UUID.randomUUID()}"
                )
                // The count is applied to the talk whose id equals view.talkId from the response.
                // If no talk matches, state stays the same.
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map { talk ->
                            if (talk.id == view.talkId) {
                                talk.copy(totalVisits = view.visitCount)
                            } else {
                                talk
                            }
                        }
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed visit is only logged. State and the sync message are left unchanged.
                Log.w("SpringViewModel", "Could not record Talk visit", error)
            }
        }
    }

    fun addTalkVoiceReply(talkId: String, caption: String, durationSec: Int, audioFilePath: String?) {
        val me = _uiState.value.myProfile
        val newReply = TalkVoiceReply(
            id = "vr_${System.currentTimeMillis()}",
            authorId = me.id,
            authorNickname = me.nickname,
            authorAvatarKey = me.avatarKey,
            caption = caption.trim().ifBlank { "Voice reply (${durationSec}s)" },
            durationSec = durationSec.coerceIn(3, 30),
            likeCount = 0,
            audioFilePath = audioFilePath,
            createdAtLabel = "Just now"
        )
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map { talk ->
                    if (talk.id == talkId) {
                        // The new reply is put first, ahead of older replies.
                        talk.copy(voiceReplies = listOf(newReply) + talk.voiceReplies)
                    } else {
                        talk
                    }
                },
                talkSyncMessage = "Voice reply added!"
            )
        }
    }

    fun toggleLikeTalkReply(talkId: String, replyId: String) {
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map { talk ->
                    if (talk.id == talkId) {
                        talk.copy(
                            voiceReplies = talk.voiceReplies.map { reply ->
                                if (reply.id == replyId) {
                                    val liked = !reply.isLiked
                                    reply.copy(
                                        isLiked = liked,
                                        likeCount = if (liked) reply.likeCount + 1 else maxOf(0, reply.likeCount - 1)
                                    )
                                } else {
                                    reply
                                }
                            }
                        )
                    } else {
                        talk
                    }
                }
            )
        }
    }

}
