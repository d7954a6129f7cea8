/*
 * Builds the cast detail screen's top app bar and bottom reply bar with Jetpack Compose. The bar's
 * bookmark action takes its icon and tint from CastItem.isSaved and reports taps through onSave.
 * The reply bar edits a MutableState<String> that the caller owns, and it passes the text to
 * onSend. The accessors at the end read or write state holders they never create.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springYellowDeep
import kotlin.Pair

@Composable
private fun CastDetailTopBar(item: CastItem, onBack: () -> Unit, onSave: () -> Unit) {
    TopAppBar(
        title = { CastDetailTitle() },
        navigationIcon = { IconButton(onBack) { BackIcon() } },
        actions = { CastDetailTopBarActions(item, onSave) },
    )
}

@Composable
private fun RowScope.CastDetailTopBarActions(item: CastItem, onSave: () -> Unit) {
    // The save icon takes no state of its own: it redraws only when the caller passes a CastItem
    // whose isSaved has changed.
    IconButton(onClick = onSave, modifier = Modifier.testTag("cast_detail_save_button")) {
        Icon(
            if (item.isSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
            localizedUiText("Save Cast"),
            tint = if (item.isSaved) springYellowDeep else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Adds tonal elevation so the reply row reads as a separate layer above the scrolling content.
 */
@Composable
private fun CastDetailSurface(
    replyText: MutableState<String>,
    onSend: (String) -> Unit,
) {
    Surface(tonalElevation = 4.dp) {
        CastDetailReplyContent(replyText, onSend)
    }
}

@Composable
private fun CastDetailReplyContent(
    replyText: MutableState<String>,
    onSend: (String) -> Unit,
) {
    // navigationBarsPadding and imePadding keep the row above the system navigation bar and the
    // keyboard.
    Row(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An edit that would pass 150 characters is dropped whole rather than cut short. With 148
        // characters, a 5-character paste gives 153, so the field keeps its 148.
        OutlinedTextField(
            value = replyText.value,
            onValueChange = {
                // Replies are capped at 150 characters.
                if (it.length <= 150) {
                    updateReplyText(replyText, it)
                }
            },
            modifier = Modifier
                .weight(1f)
                .testTag("cast_reply_input"),
            placeholder = { ReplyPlaceholder() },
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // onSend gets the value first, then the field is cleared. The button is disabled for blank
        // text, so whitespace-only replies are never sent.
        IconButton(
            onClick = {
                onSend(replyText.value)
                updateReplyText(replyText, "")
            },
            enabled = replyText.value.isNotBlank(),
            modifier = Modifier.testTag("cast_reply_send_button"),
        ) { SendIcon() }
    }
}

private fun readReplyText(replyText: MutableState<String>): String = replyText.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, next: Boolean) {
    state.value = next
}

/**
 * Returns null whenever the holder has no pair set.
 */
private fun readPair(state: MutableState<Pair<Int, SpringGift>?>): Pair<Int, SpringGift>? = state.value

/**
 * Reads intValue, so the holder's integer is not boxed.
 */
private fun readInt(state: MutableIntState): Int = state.intValue
