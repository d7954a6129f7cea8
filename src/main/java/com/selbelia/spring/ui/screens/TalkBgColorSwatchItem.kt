/*
 * Renders one background-color choice in a lazy list as a tappable column holding a circular
 * swatch above its localized label. The bgColor and customImageUri states are owned by the caller
 * and shared by every item, and together they form one selection: a set custom image takes
 * precedence over any color. Tapping an item writes both states, and the outline test reads both.
 * So changing either state moves the outline between swatches.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selbelia.spring.model.TalkBgColor
import com.selbelia.spring.ui.components.localizedUiText

/**
 * items is read by position, so it must hold the same list whose indices the lazy list passes in.
 */
internal class TalkBgColorSwatchItem(
    private val items: List<TalkBgColor>,
    private val bgColor: MutableState<TalkBgColor>,
    private val customImageUri: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index falls outside items.
        val color = items[index]
        Column(
            modifier =
                Modifier.clickable {
                    // Clearing the image uri next is what lets this swatch show its outline. For
                    // example, with an image set, tapping Blue sets bgColor to Blue and the uri to
                    // null, so Blue becomes the outlined swatch.
                    bgColor.value = color
                    customImageUri.value = null
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Swatch is outlined only while it is selected and no custom image overrides it.
            Box(
                modifier =
                    Modifier.size(48.dp)
                        .clip(CircleShape)
                        .background(
                            Color(color.argbHex)
                        )
                        .then(
                            if (bgColor.value == color && customImageUri.value == null)
                                Modifier.border(3.dp, Color.White, CircleShape)
                            else Modifier
                        )
            )
            // Keeps a 4 dp gap between the swatch and its label.
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                localizedUiText(color.label),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
