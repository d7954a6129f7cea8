/*
 * Round user pictures: the uploaded avatar when there is one, the app logo for accounts that use
 * the default logo, and otherwise the avatar key's gradient with the name's first letter.
 */
package com.selbelia.spring.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selbelia.spring.R
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.ui.theme.SpringCobalt
import com.selbelia.spring.ui.theme.SpringLiveRed

/**
 * showLiveRing draws a red ring (a DJ who is on air); isChoice draws a cobalt one and wins over it.
 */
@Composable
fun UserAvatar(
    avatarKey: CoverArtKey,
    avatarUri: String?,
    displayName: String,
    size: Dp,
    showLiveRing: Boolean = false,
    isChoice: Boolean = false,
    defaultLogoAvatar: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val ring = when {
        isChoice -> Modifier.border(2.dp, SpringCobalt, CircleShape)
        showLiveRing -> Modifier.border(2.dp, SpringLiveRed, CircleShape)
        else -> Modifier
    }
    Box(
        modifier.size(size).then(ring).clip(CircleShape).background(coverBrush(avatarKey)),
        contentAlignment = Alignment.Center
    ) {
        when {
            avatarUri != null -> AsyncImage(
                model = avatarUri,
                contentDescription = displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            defaultLogoAvatar -> Image(
                painter = painterResource(R.mipmap.ic_launcher),
                contentDescription = displayName,
                modifier = Modifier.fillMaxSize()
            )
            else -> Text(
                displayName.take(1).uppercase(),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = (size.value * 0.4f).sp
            )
        }
    }
}

/**
 * The small avatar beside a reply: the picture at avatar (a URI) if given, else the name's letter.
 */
@Composable
fun avatarMark(avatar: String?, name: String) {
    UserAvatar(avatarKey = CoverArtKey.ASMR_NIGHT, avatarUri = avatar, displayName = name, size = 36.dp)
}
