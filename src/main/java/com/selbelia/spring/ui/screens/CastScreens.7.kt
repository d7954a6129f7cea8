/*
 * Holds reusable Compose slot contents, text labels and icons, for the screens that show a cast
 * with its replies and the screen that records a new one. Each is a top-level lambda value that is
 * passed straight into a component's slot parameter. Every user-facing string goes through
 * localizedUiText inside the lambda, so the text is looked up each time the slot is composed, not
 * once at load. Because they are top-level values, every caller receives the same lambda instance.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.AudioFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selbelia.spring.ui.components.SpCoinMark
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springCharcoal
import com.selbelia.spring.ui.theme.springLiveRed
import com.selbelia.spring.ui.theme.springSlate
import com.selbelia.spring.ui.theme.springYellow
import com.selbelia.spring.ui.theme.springYellowDeep

/**
 * The RowScope receiver matches the content slot of Material buttons, so this can be passed
 * directly as a button's content.
 */
internal val backButtonText: @Composable RowScope.() -> Unit = { Text(localizedUiText("Back")) }

/**
 * Uses the literal word rather than localizedUiText, and limits the title to a single line.
 */
internal val castTitle: @Composable () -> Unit = { Text("Cast", maxLines = 1) }

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back"))
}

internal val replyPlaceholder: @Composable () -> Unit = { Text(localizedUiText("Write a reply...")) }

internal val sendIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        localizedUiText("Send reply"),
        tint = springYellowDeep
    )
}

internal val coinMark: @Composable () -> Unit = {
    SpCoinMark(modifier = Modifier.size(22.dp), markColor = springCharcoal)
}

/**
 * The LazyItemScope receiver lets this be used as the content of a lazy list item.
 */
internal val firstReplyPrompt: @Composable LazyItemScope.() -> Unit = {
    Text(
        localizedUiText("Be the first to leave a reply!"),
        color = springSlate,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Same icon and description as backIcon, but tinted white.
 */
internal val backIconWhite: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back"), tint = Color.White)
}

internal val coverButtonText: @Composable RowScope.() -> Unit = {
    Text(localizedUiText("Cover"), color = springYellow)
}

/**
 * The 3–20 range appears only in the label text; nothing here checks the title length. The label
 * is white at 60% opacity.
 */
internal val castTitleLabel: @Composable () -> Unit = {
    Text(localizedUiText("Cast Title (3–20 chars)"), color = Color.White.copy(alpha = 0.6f))
}

internal val tagsLabel: @Composable () -> Unit = {
    Text(localizedUiText("Tags (comma-separated)"), color = Color.White.copy(alpha = 0.6f))
}

internal val importAudioIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.AudioFile, localizedUiText("Import audio"), tint = Color.White)
}

internal val reRecordIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, localizedUiText("Re-record"), tint = Color.White)
}

internal val discardCastTitle: @Composable () -> Unit = {
    Text(localizedUiText("Discard Cast?"))
}

internal val discardCastMessage: @Composable () -> Unit = {
    Text(localizedUiText("Your current title and recording will be discarded."))
}

/**
 * Shown in red, unlike the neutral Keep Editing choice below.
 */
internal val discardButtonText: @Composable RowScope.() -> Unit = {
    Text(localizedUiText("Discard"), color = springLiveRed)
}

internal val keepEditingButtonText: @Composable RowScope.() -> Unit = {
    Text(localizedUiText("Keep Editing"))
}
