/*
 * Binds one reply to a like-toggle callback as a no-argument action that passes only the reply's
 * id.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.TalkVoiceReply

internal class ToggleLikeReplyAction(
    private val onToggleLikeReply: (String) -> Unit,
    private val reply: TalkVoiceReply,
) : () -> Unit {
    override fun invoke() {
        onToggleLikeReply(reply.id)
    }
}
