/*
 * Renders one onboarding list row as a full-width, rounded, dark card that shows a profile's text
 * and reports taps on it back to the caller.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.UserProfile
import com.selbelia.spring.ui.theme.springCharcoal

/**
 * One tappable profile card in the onboarding list.
 *
 * @param items the list backing the lazy list; the profile is looked up by [index].
 * @param onJoinLiveRoom invoked with the card's profile when the card is tapped.
 */
@Composable
internal fun LazyItemScope.OnboardingProfileItemContent(
    items: List<UserProfile>,
    index: Int,
    onJoinLiveRoom: (UserProfile) -> Unit
) {
    // The index must lie in 0 until items.size, or this lookup throws before anything is drawn.
    val account = items[index]
    val shape = RoundedCornerShape(16.dp)
    val containerColor = springCharcoal
    val contentColor = Color.White
    // The click is on the Surface's modifier, so a tap anywhere across the card passes the account
    // captured above to onJoinLiveRoom.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onJoinLiveRoom(account) },
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
    ) {
        // The text inherits the white contentColor set on the Surface.
        ProfileCardTextContent(account)
    }
}
