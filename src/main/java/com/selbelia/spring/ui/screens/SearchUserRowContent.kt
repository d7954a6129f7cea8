/*
 * Draws one profile row of a lazy list. The index picks a profile from the list. The row is a
 * full-width rounded surface that reports taps on that profile.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.UserProfile

class SearchUserRowContent(
    private val items: List<UserProfile>,
    private val onOpenLive: (LiveRoom) -> Unit,
    private val onOpenProfile: (UserProfile) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items. The click handler captures this profile, so each row
        // reports its own entry rather than a later one.
        val profile = this.items[index]
        // The surface colour comes from the current Material colour scheme, and a small tonal
        // elevation lifts the row off the background.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { onOpenProfile.invoke(profile) },
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            // The row shows the profile's nickname.
            Text(text = profile.nickname)
        }
    }
}
