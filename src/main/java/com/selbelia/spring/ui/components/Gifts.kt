/*
 * Gifting UI shared by casts and lives: the gift images, the Sp coin mark, the sheet that lists the
 * gifts with their Sp cost, and the short celebration shown after a gift was sent.
 */
package com.selbelia.spring.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selbelia.spring.R
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.SpEconomy
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.ui.theme.SpringDarkRoom
import com.selbelia.spring.ui.theme.SpringYellow
import kotlinx.coroutines.delay

/**
 * Any id without an image of its own, "star" included, gets the star.
 */
@DrawableRes
fun giftDrawableRes(giftId: String): Int = when (giftId) {
    "tap_love_x10" -> R.drawable.gift_tap_love_x10
    "rose" -> R.drawable.gift_rose
    "encore" -> R.drawable.gift_encore
    "shooting_star" -> R.drawable.gift_shooting_star
    "moonlight" -> R.drawable.gift_moonlight
    else -> R.drawable.gift_star
}

/**
 * A yellow circle with a bold Sp label in markColor; its size comes from the modifier, or
 * otherwise from the 9sp label.
 */
@Composable
fun SpCoinMark(modifier: Modifier = Modifier, markColor: Color) {
    // clip comes before background, so the yellow fill is cut to the circle.
    Box(modifier.clip(CircleShape).background(SpringYellow), contentAlignment = Alignment.Center) {
        Text("Sp", color = markColor, fontWeight = FontWeight.Bold, fontSize = 9.sp)
    }
}

/**
 * Tap Love x10 is a Live gift, so it is offered only when isLive is true.
 */
private fun springGifts(isLive: Boolean): List<SpringGift> = listOfNotNull(
    SpringGift("tap_love_x10", "Tap Love x10", "", SpEconomy.tapLoveX10SpCost(), isTapLove = true).takeIf { isLive },
    SpringGift("rose", "Rose", "", SpEconomy.ROSE_GIFT_SP_COST),
    SpringGift("encore", "Encore", "", SpEconomy.ENCORE_GIFT_SP_COST),
    SpringGift("shooting_star", "Shooting Star", "", SpEconomy.SHOOTING_STAR_GIFT_SP_COST),
    SpringGift("moonlight", "Moonlight", "", SpEconomy.MOONLIGHT_GIFT_SP_COST),
)

/**
 * Tapping a gift hands it to onGift; the caller decides whether the sheet closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpringGiftBottomSheet(
    djName: String,
    djAvatarIndex: Int,
    onDismiss: () -> Unit,
    onGift: (SpringGift) -> Unit,
    onOpenStore: () -> Unit,
    isLive: Boolean,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // mod rather than % keeps any index within the four CoverArtKey entries: 5 gives
                // index 1 (ASMR_NIGHT) and -1 gives 3 (TALK_ABSTRACT).
                UserAvatar(
                    avatarKey = CoverArtKey.entries[djAvatarIndex.mod(CoverArtKey.entries.size)],
                    avatarUri = null,
                    displayName = djName,
                    size = 40.dp
                )
                // Only the fixed prefix goes through localizedUiText; djName is appended
                // unchanged.
                Text("${localizedUiText("A little love for")} $djName", style = MaterialTheme.typography.titleMedium)
            }
            // The list comes from springGifts, so Tap Love x10 heads it only in a Live. Each row
            // shows the bundled drawable for its id and the cost as Sp followed by formatIdr of
            // spCost, and custom gift images are not used here.
            springGifts(isLive).forEach { gift ->
                ListItem(
                    headlineContent = { Text(localizedUiText(gift.name)) },
                    supportingContent = { Text("Sp ${formatIdr(gift.spCost)}") },
                    leadingContent = {
                        Image(painterResource(giftDrawableRes(gift.id)), contentDescription = null, modifier = Modifier.size(32.dp))
                    },
                    modifier = Modifier.clickable { onGift(gift) }
                )
            }
            // onOpenStore is called directly; the sheet does not dismiss itself first.
            TextButton(onClick = onOpenStore, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(localizedUiText("Store"))
            }
        }
    }
}

/**
 * Shows the sent gift for two seconds, then reports giftNumber to onDone. A null gift shows
 * nothing; a new giftNumber restarts the timer.
 */
@Composable
fun GiftCelebration(
    gift: SpringGift?,
    giftNumber: Int,
    djName: String,
    djAvatarKey: CoverArtKey,
    onDone: (Int) -> Unit,
) {
    // The early return comes before LaunchedEffect, so no timer runs while there is no gift.
    if (gift == null) return
    // Keyed on giftNumber: recompositions with the same number keep the running delay, while a new
    // number cancels it and starts a fresh two seconds.
    LaunchedEffect(giftNumber) {
        delay(2_000)
        // The number handed back is the one this timer started for, so a caller can tell which
        // celebration finished.
        onDone(giftNumber)
    }
    // A full-size box, so the card is centred over whatever the caller draws beneath it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A 90 percent opaque dark card with white content.
        Surface(shape = RoundedCornerShape(20.dp), color = SpringDarkRoom.copy(alpha = 0.9f), contentColor = Color.White) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The DJ avatar is drawn from its key only; avatarUri is null.
                UserAvatar(avatarKey = djAvatarKey, avatarUri = null, displayName = djName, size = 48.dp)
                // A custom URL wins over a custom URI; only when both are null does the bundled
                // drawable for the id show, which is the star for an unknown id.
                val customImage = gift.customImageUrl ?: gift.customImageUri
                if (customImage != null) {
                    // Loaded through Coil at 64dp, the same size as the drawable fallback.
                    AsyncImage(model = customImage, contentDescription = gift.name, modifier = Modifier.size(64.dp))
                } else {
                    Image(painterResource(giftDrawableRes(gift.id)), contentDescription = gift.name, modifier = Modifier.size(64.dp))
                }
                // A fixed heading, then the localized gift name and the DJ name separated by a
                // middle dot.
                Text(localizedUiText("Gift sent"), style = MaterialTheme.typography.titleMedium)
                Text("${localizedUiText(gift.name)} · $djName", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
