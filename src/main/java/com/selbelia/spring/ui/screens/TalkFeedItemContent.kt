/*
 * Draws one talk card in a lazy staggered grid: the talk is picked by index, its background and
 * text colours are built from its stored colour values, and it is shown as a full-width rounded
 * surface tagged for tests with the talk's id. A click passes that id to onOpenTalk through a
 * remembered TalkCardOpenAction.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.selbelia.spring.model.TalkItem

class TalkFeedItemContent(
    private val items: List<TalkItem>,
    private val onOpenTalk: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val talk = items[index]
        // Both colours are read as packed ARGB values, so a value without its alpha byte draws
        // transparent.
        val background = Color(talk.bgColor.argbHex)
        val textColor = Color(talk.textColorHex)
        val cardModifier = Modifier
            .fillMaxWidth()
            .testTag("talk_card_${talk.id}")
        Surface(
            modifier = cardModifier
                .clickable(
                    onClick = remember(onOpenTalk, talk) { TalkCardOpenAction(onOpenTalk, talk) }
                ),
            shape = RoundedCornerShape(18.dp),
            color = background
        ) {
            TalkCardBody(talk, textColor)
        }
    }
}
