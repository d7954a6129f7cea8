/*
 * Click action that opens a talk by passing its id to onOpenTalk.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.TalkItem

internal class OpenTalkAction(private val onOpenTalk: (String) -> Unit, private val talk: TalkItem) : () -> Unit {
    override fun invoke() { onOpenTalk(talk.id) }
}
