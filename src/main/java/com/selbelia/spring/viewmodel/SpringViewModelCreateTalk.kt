/*
 * Uploads an optional cover and creates a talk on the backend, then stores the returned id as
 * backendId on the local talk with the given id. Any exception from the upload or the create call
 * is caught and shown as a message.
 */
package com.selbelia.spring.viewmodel

import android.net.Uri
import com.selbelia.spring.data.ApiCreateTalkRequest
import com.selbelia.spring.model.TalkBgColor
import kotlinx.coroutines.flow.update

internal suspend fun SpringViewModel.syncCreateTalk(
    customImageUri: String?,
    title: String,
    text: String,
    isProfilePrivate: Boolean,
    bgColor: TalkBgColor,
    textSizeSp: Int,
    textColorHex: Long,
    id: String
) {
    runCatching {
        // Only content or file URIs are uploaded; a null URI or any other scheme leaves coverUrl
        // null.
        val coverUrl = customImageUri?.let { uri ->
            Uri.parse(uri)
                .takeIf { it.scheme == "content" || it.scheme == "file" }
                ?.let { backendRepository.uploadTalkCover(it) }
        }
        // Title is trimmed, cut to 160 chars and sent as null if blank; text is trimmed and cut to
        // 200.
        backendRepository.createTalk(
            ApiCreateTalkRequest(
                title = title.trim().take(160).ifBlank { null },
                text = text.trim().take(200),
                isPrivate = isProfilePrivate,
                coverAssetId = coverUrl,
                // Without an uploaded cover, the original URI string is sent as is
                coverUrl = if (coverUrl == null) customImageUri else null,
                backgroundColor = bgColor.name,
                textSizeSp = textSizeSp,
                textColorHex = textColorHex
            )
        )
    }.onSuccess { response ->
        _uiState.update { state ->
            state.copy(talks = state.talks.map { item ->
                if (item.id == id) item.copy(backendId = response.id ?: id) else item
            })
        }
    }.onFailure { showMessage(it.message ?: "Talk server sync failed") }
}
