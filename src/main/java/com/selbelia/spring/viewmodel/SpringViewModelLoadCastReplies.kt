/*
 * Fetches replies for one cast and merges them into that cast in UI state, showing a message if
 * the fetch fails.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.model.CastReply
import kotlinx.coroutines.flow.update

internal suspend fun SpringViewModel.syncCastReplies(castId: String) {
    if (castId.isBlank()) return
    runCatching { backendRepository.castReplies(castId) }
        .onSuccess { page ->
            val remoteReplies = page.items.map { reply ->
                CastReply(
                    id = reply.id,
                    authorId = reply.authorId,
                    authorName = reply.authorNickname,
                    text = reply.text,
                    timeAgo = relativeTime(reply.createdAt)
                )
            }
            _uiState.update { state ->
                state.copy(casts = state.casts.map { cast ->
                    if (cast.id == castId) {
                        // Remote replies come first, so on a duplicate id the fetched copy wins;
                        // remote [a,b] plus local [b,c] gives a, remote b, c.
                        cast.copy(replies = (remoteReplies + cast.replies).distinctBy { it.id })
                    } else cast
                })
            }
        }
        .onFailure { showMessage(it.message ?: "Could not load Cast replies") }
}
