/*
 * Click actions of the home feed items: each passes its captured room, keyword or DJ-choice month
 * to the handler it was built with.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.runtime.MutableState
import com.selbelia.spring.data.ApiDjChoiceMonthResponse
import com.selbelia.spring.model.LiveRoom

internal class RoomCardClick(private val onOpenLive: (LiveRoom) -> Unit, private val room: LiveRoom) : () -> Unit {
    override fun invoke() { onOpenLive(room) }
}

internal class RoomTileClick(private val onOpenLive: (LiveRoom) -> Unit, private val room: LiveRoom) : () -> Unit {
    override fun invoke() { onOpenLive(room) }
}

internal class SelectKeywordClick(private val onSelectKeyword: (String) -> Unit, private val keyword: String) : () -> Unit {
    override fun invoke() { onSelectKeyword(keyword) }
}

/**
 * A month whose DJ is live opens that room; any other month opens the DJ's profile. The archive
 * closes either way.
 */
internal class DjChoiceArchiveOpenAction(
    private val item: ApiDjChoiceMonthResponse,
    private val onOpenLive: (String) -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val showDjChoiceArchive: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDjChoiceArchive.value = false
        val liveRoomId = item.liveRoomId
        if (!liveRoomId.isNullOrBlank()) onOpenLive(liveRoomId) else onOpenProfile(item.userId)
    }
}
