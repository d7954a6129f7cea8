/*
 * Deletes a talk remotely by backendId, falling back to talkId, and shows any failure as a
 * message.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.model.TalkItem

internal suspend fun SpringViewModel.syncDeleteTalk(talk: TalkItem, talkId: String) {
    runCatching { backendRepository.deleteTalk(talk.backendId ?: talkId) }
        .onFailure { showMessage(it.message ?: "Talk could not be deleted") }
}
