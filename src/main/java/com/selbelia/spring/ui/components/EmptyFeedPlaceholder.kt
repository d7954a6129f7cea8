/*
 * The centred message a feed shows when it has nothing to list.
 */
package com.selbelia.spring.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbelia.spring.ui.theme.SpringSlate

/**
 * Centres a message in a full-width band padded 24dp at the sides and 48dp above and below.
 */
@Composable
fun EmptyFeedPlaceholder(message: String) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp), contentAlignment = Alignment.Center) {
        // TextAlign.Center keeps wrapped lines centred; the Box alignment alone would only centre
        // the text block as a whole.
        Text(message, color = SpringSlate, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}
