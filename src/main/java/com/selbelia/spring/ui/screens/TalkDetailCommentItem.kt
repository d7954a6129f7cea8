/*
 * Renders one comment row in a lazy list. The index picks a comment, and CommentContent draws it
 * inside a full-width surface with 14dp rounded corners and 1dp tonal elevation. The current user
 * id, the talk and the delete callback are passed through unchanged.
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

import com.selbelia.spring.model.TalkComment
import com.selbelia.spring.model.TalkItem

class TalkDetailCommentItem(
    private val items: List<TalkComment>,
    private val currentUserId: String,
    private val talk: TalkItem,
    private val onDeleteComment: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because items[index] throws for an out-of-range index.
        val comment = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp
        ) {
            CommentContent(comment, currentUserId, talk, onDeleteComment)
        }
    }
}
