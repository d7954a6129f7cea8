/*
 * Renders one chat row of a live room's lazy list. The class holds the room's messages and their
 * display context, and invoking it with an item index looks that message up, picks a rounded
 * bubble color by message kind and hands the contents to LiveChatMessageRow.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.LiveChatMessage
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.ui.theme.SpringSkyBlue
import com.selbelia.spring.ui.theme.SpringYellow

internal class LiveRoomMessageItem(
    private val items: List<LiveChatMessage>,
    private val language: AppLanguage,
    private val djChoiceUserIds: Set<String>,
    private val room: LiveRoom,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val message = items[index]
        // Any positive giftSp marks a gift, while zero or a negative value counts as an ordinary
        // message.
        val isGift = message.giftSp > 0
        val isTapLove = message.isTapLove

        Surface(
            shape = RoundedCornerShape(12.dp),
            // Background depends on message kind: tap-love, gift, system, manager, then regular
            color =
                when {
                    // The when branches are checked in order, so a tap-love message that also
                    // carries gift points still gets this pink, not the gift yellow.
                    isTapLove -> Color(0xFFFFE6EC)
                    isGift -> SpringYellow.copy(alpha = 0.92f)
                    message.isSystem -> Color.White.copy(alpha = 0.08f)
                    message.senderRole == "manager" -> SpringSkyBlue.copy(alpha = 0.16f)
                    else -> Color.Black.copy(alpha = 0.45f)
                },
        ) {
            LiveChatMessageRow(
                message = message,
                language = language,
                isGift = isGift,
                isTapLove = isTapLove,
                djChoiceUserIds = djChoiceUserIds,
                room = room,
            )
        }
    }
}
