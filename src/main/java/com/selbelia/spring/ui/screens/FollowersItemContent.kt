/*
 * Draws one follower entry in a lazy list: the user at the given index becomes a full-width card
 * with rounded corners, the theme's surface colour and light elevation. A click anywhere on the
 * card runs a remembered FollowerClickAction, while the follow-toggle callback goes only to the
 * inner row content.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelia.spring.model.UserProfile

/**
 * Implements the lazy item content function type, so an instance can be passed directly as an
 * index-based item block.
 */
internal class FollowersItemContent(
    private val items: List<UserProfile>,
    private val onOpenLive: (UserProfile) -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val onToggleFollow: (UserProfile) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index lies within items.
        val user = items[index]
        // The user and both open callbacks are the keys, so the click handler is rebuilt only when
        // one of them changes; onToggleFollow is not a key because the action never receives it.
        val openUser = remember(user, onOpenLive, onOpenProfile) {
            FollowerClickAction(
                user,
                onOpenLive,
                onOpenProfile,
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = openUser),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            FollowerRowContent(user, onToggleFollow)
        }
    }
}
