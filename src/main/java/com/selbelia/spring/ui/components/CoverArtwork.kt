/*
 * Cover art: the gradient that belongs to a CoverArtKey, with the picked or uploaded image drawn
 * over it when there is one. Callers pass either (coverKey, customCoverUri, title) or
 * (key, imageUrl, contentDescription); both draw the same way.
 */
package com.selbelia.spring.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.ui.theme.SpringCharcoal
import com.selbelia.spring.ui.theme.SpringCobalt
import com.selbelia.spring.ui.theme.SpringDarkRoom
import com.selbelia.spring.ui.theme.SpringLiveRed
import com.selbelia.spring.ui.theme.SpringSkyBlue
import com.selbelia.spring.ui.theme.SpringYellow

@Composable
fun CoverArtwork(
    coverKey: CoverArtKey,
    customCoverUri: String?,
    title: String,
    modifier: Modifier = Modifier,
) {
    Box(modifier.background(coverBrush(coverKey))) {
        if (customCoverUri != null) {
            AsyncImage(
                model = customCoverUri,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * The second call shape. Its JVM name differs because its parameter types differ from the first
 * only in the nullable description.
 */
@JvmName("CoverArtworkImage")
@Composable
fun CoverArtwork(
    key: CoverArtKey,
    imageUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    CoverArtwork(coverKey = key, customCoverUri = imageUrl, title = contentDescription.orEmpty(), modifier = modifier)
}

internal fun coverBrush(key: CoverArtKey): Brush = Brush.linearGradient(
    when (key) {
        CoverArtKey.BANNER_LIVE -> listOf(SpringYellow, SpringLiveRed)
        CoverArtKey.ASMR_NIGHT -> listOf(SpringDarkRoom, SpringCobalt)
        CoverArtKey.ACOUSTIC_STAGE -> listOf(SpringYellow, SpringCharcoal)
        CoverArtKey.TALK_ABSTRACT -> listOf(SpringSkyBlue, SpringCobalt)
    }
)
