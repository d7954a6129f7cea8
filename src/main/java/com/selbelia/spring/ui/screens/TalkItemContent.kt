/*
 * Draws one talk as a full-width rounded card in a lazy list. The card is tinted with the talk's
 * own background colour, opens the talk on click, and gets its body from talkCardContent.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.TalkItem

class TalkItemContent(
    private val items: List<TalkItem>,
    private val onOpenTalk: (TalkItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val talk = items[index]
        // Color reads a single value as packed ARGB, so the alpha comes from its top byte.
        val bg = Color(talk.bgColor.argbHex)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onOpenTalk, talk) { { onOpenTalk(talk) } }),
            shape = RoundedCornerShape(14.dp),
            color = bg,
        ) { talkCardContent(talk) }
    }
}
