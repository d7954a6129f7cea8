/*
 * Renders one voice reply row in a lazy list. The class is itself the composable item lambda,
 * taking a LazyItemScope receiver and an index. It looks up the reply at that index and works out
 * from the shared player state whether that reply is playing. It then draws VoiceReplyContent
 * inside a full-width surface with rounded corners.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.TalkVoiceReply

class TalkDetailVoiceReplyItem(
    private val items: List<TalkVoiceReply>,
    private val activePlayer: ActivePlayerState?,
    private val onPlayVoiceReply: (TalkVoiceReply) -> Unit,
    private val onToggleLikeReply: (TalkVoiceReply) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws
        // IndexOutOfBoundsException.
        val reply = items[index]
        // Only the reply that is loaded in the player and currently running counts as playing
        val isPlayingReply = activePlayer?.itemId == reply.id && activePlayer.isPlaying
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp
        ) {
            VoiceReplyContent(reply, isPlayingReply, onPlayVoiceReply, onToggleLikeReply)
        }
    }
}
