/*
 * A click handler that passes the captured talk's id to onOpenTalk when invoked.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.TalkItem

internal class TalkCardOpenAction(
    private val onOpenTalk: (String) -> Unit,
    private val talk: TalkItem
) : () -> Unit {
    override fun invoke() {
        onOpenTalk(talk.id)
    }
}
