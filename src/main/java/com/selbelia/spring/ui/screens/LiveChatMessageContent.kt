/*
 * Renders one row of a live room's chat list. A system message shows only one line of white text,
 * and the "listener_joined" event rebuilds that text from the sender name. Any other message shows
 * an avatar, a name line with role and choice badges, the message body and, for gifts, an image at
 * the end. The caller decides isGift and isTapLove and passes in the choice user ids and the room,
 * and these inputs change colours, font weight, badges and the gift image shown.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.LiveChatMessage
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.isDjChoiceUser
import com.selbelia.spring.ui.components.LiveMemberBadge
import com.selbelia.spring.ui.components.UserAvatar
import com.selbelia.spring.ui.components.giftDrawableRes
import com.selbelia.spring.ui.components.localizedText
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.SpringCharcoal
import com.selbelia.spring.ui.theme.SpringCobalt
import com.selbelia.spring.ui.theme.SpringSkyBlue
import com.selbelia.spring.ui.theme.SpringWinterIce
import com.selbelia.spring.ui.theme.SpringYellow

/**
 * Holds no state of its own: every display choice comes from the parameters, so the same arguments
 * always draw the same row.
 */
@Composable
internal fun LiveChatMessageRow(
    message: LiveChatMessage,
    language: AppLanguage,
    isGift: Boolean,
    isTapLove: Boolean,
    djChoiceUserIds: Set<String>,
    room: LiveRoom
) {
    val containerModifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
    Row(
        verticalAlignment   = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier            = containerModifier
    ) {
        // System rows skip the avatar, name and badges entirely, so isGift, isTapLove,
        // djChoiceUserIds and room have no effect on them.
        if (message.isSystem) {
            // Only the listener_joined event is rewritten through localizedText; any other event,
            // or a null one, shows the raw message text unchanged.
            val systemMessage = if (message.systemEvent == "listener_joined") {
                localizedText(
                    language,
                    "${message.senderName} joined the room",
                    "${message.senderName} bergabung ke ruang"
                )
            } else {
                message.message
            }
            Text(
                systemMessage,
                style      = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Normal,
                color      = Color.White
            )
        } else {
            // Avatar
            UserAvatar(
                avatarKey = message.senderAvatarKey,
                avatarUri = message.senderAvatarUri,
                displayName = message.senderName,
                size = 28.dp,
                defaultLogoAvatar = message.senderDefaultLogoAvatar
            )
            // The column that follows is weighted 1f, so it takes whatever width is left after the
            // avatar and any gift image, which keeps the image at the row's end.
            Spacer(Modifier.width(7.dp))

            // Name and message column
            Column(
                modifier            = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize to one line
                    // so the badges after it keep their width, while a short name does not
                    // stretch.
                    Text(
                        text       = message.senderName,
                        style      = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color      = when {
                            // isGift is checked first, so a gift sent by a host or a manager still
                            // gets charcoal instead of its role colour.
                            isGift -> SpringCharcoal
                            message.senderRole == "manager" -> SpringSkyBlue
                            message.senderRole == "host" -> SpringYellow
                            else -> SpringWinterIce
                        },
                        maxLines   = 1,
                        overflow   = TextOverflow.Ellipsis,
                        modifier   = Modifier.weight(1f, fill = false)
                    )
                    // The DJ and MJ badges never both show; any other role, or none, gets no role
                    // badge.
                    if (message.senderRole == "host") {
                        Spacer(Modifier.width(6.dp))
                        LiveMemberBadge(
                            label = "DJ",
                            containerColor = SpringYellow,
                            icon = Icons.Filled.MusicNote
                        )
                    } else if (message.senderRole == "manager") {
                        Spacer(Modifier.width(6.dp))
                        LiveMemberBadge(
                            label = "MJ",
                            containerColor = SpringSkyBlue,
                            icon = Icons.Rounded.GraphicEq
                        )
                    }
                    // The CHOICE badge can appear next to a DJ badge: any sender in
                    // djChoiceUserIds gets it, and so does the host whenever the room is marked as
                    // choice.
                    if (isDjChoiceUser(message.senderId, djChoiceUserIds) ||
                        (message.senderRole == "host" && room.isChoice)
                    ) {
                        Spacer(Modifier.width(6.dp))
                        LiveMemberBadge(
                            label = "CHOICE",
                            containerColor = SpringCobalt,
                            icon = Icons.Filled.Star,
                            contentColor = Color.White
                        )
                    }
                }
                // The body follows the same gift rule as the name: bold charcoal for gifts, normal
                // white otherwise.
                Text(
                    text       = message.message,
                    style      = MaterialTheme.typography.bodySmall,
                    fontWeight = if (isGift) FontWeight.Bold else FontWeight.Normal,
                    color      = if (isGift) SpringCharcoal else Color.White
                )
            }

            // Placed after the weighted column, so the gift image sits at the right edge of the
            // row.
            if (isGift) {
                Spacer(Modifier.width(6.dp))
                // If the gift message carries a custom gift image URL,
                // render it via Coil — otherwise fall through to the bundled drawable.
                if (message.giftImageUrl != null) {
                    AsyncImage(
                        model              = message.giftImageUrl,
                        contentDescription = localizedUiText("Custom gift"),
                        modifier           = Modifier.size(32.dp).clip(RoundedCornerShape(6.dp)),
                        contentScale       = ContentScale.Crop
                    )
                } else {
                    // A giftId on the message always wins; without one, tap-love gifts fall back
                    // to "tap_love_x10" and others to "star", e.g. giftId null with isTapLove true
                    // gives "tap_love_x10".
                    val giftDrawable =
                        giftDrawableRes(message.giftId ?: if (isTapLove) "tap_love_x10" else "star")
                    // The bundled image is drawn at 20dp with Fit, smaller than the 32dp cropped
                    // custom image.
                    Image(
                        painter            = painterResource(giftDrawable),
                        contentDescription = if (isTapLove) "Love gift" else "Gift",
                        modifier           = Modifier.size(20.dp),
                        contentScale       = ContentScale.Fit
                    )
                }
            }
        }
    }
}
