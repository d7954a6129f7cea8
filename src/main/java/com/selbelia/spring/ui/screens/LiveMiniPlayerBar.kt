/*
 * The floating bar of a minimized live room: the DJ, the room title, a tap that returns to the
 * room and, when the caller passes onClose, a button that closes the room's audio.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.ui.components.AnimatedEqualizer
import com.selbelia.spring.ui.components.UserAvatar
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.SpringDarkCard
import com.selbelia.spring.ui.theme.SpringSlate

/**
 * A null onClose hides the close button (the host's own room is ended from the room itself).
 */
@Composable
fun LiveMiniPlayerBar(
    room: LiveRoom,
    onClose: (() -> Unit)?,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 12dp padding comes before clickable, so taps in that outer margin do not return to the
    // room. onClickLabel gives accessibility services the localized "Return to Live" as the name
    // of the action.
    Surface(
        modifier = modifier.fillMaxWidth().padding(12.dp).clickable(onClickLabel = localizedUiText("Return to Live"), onClick = onOpen),
        shape = RoundedCornerShape(16.dp),
        color = SpringDarkCard,
        contentColor = Color.White,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring is always shown, because a minimized bar only exists for a live room. The
            // DJ's default-logo flag comes from the room.
            UserAvatar(
                avatarKey = room.djAvatarKey,
                avatarUri = room.djAvatarUri,
                displayName = room.djName,
                size = 36.dp,
                showLiveRing = true,
                defaultLogoAvatar = room.djDefaultLogoAvatar,
            )
            // weight(1f) gives the texts whatever width is left, so the equalizer and the close
            // button keep their size. The title is ellipsized instead.
            Column(Modifier.weight(1f)) {
                Text(room.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(room.djName, color = SpringSlate, maxLines = 1)
            }
            // The equalizer always animates. It does not follow mute or playback state.
            AnimatedEqualizer(isActive = true)
            if (onClose != null) {
                // The IconButton handles its own tap, so closing does not also fire the Surface's
                // onOpen.
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = localizedUiText("Close Live audio"))
                }
            }
        }
    }
}
