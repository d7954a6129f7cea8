/*
 * Binds one voice reply to a play callback as a no-argument action passing the whole reply.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.TalkVoiceReply

internal class PlayVoiceReplyAction(
    private val onPlayVoiceReply: (TalkVoiceReply) -> Unit,
    private val reply: TalkVoiceReply,
) : () -> Unit {
    override fun invoke() {
        onPlayVoiceReply(reply)
    }
}
