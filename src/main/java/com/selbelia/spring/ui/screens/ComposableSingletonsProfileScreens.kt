/*
 * Holds ready-made composable lambdas for the profile screens' slots: button labels, top-bar
 * titles, back and delete icons, field labels and empty-list texts. Each value is created once,
 * when the object is first used, so every caller that reads it gets the same lambda instance
 * instead of a new one on each recomposition. Most strings go through localizedUiText before
 * reaching Text, and colours come from the shared theme values. The receiver type on each lambda
 * decides where it fits: RowScope ones fit Row-based slots such as Material3 button content,
 * LazyItemScope ones fit a single lazy-list item, and plain ones fit title, icon, label or
 * placeholder slots.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springLiveRed
import com.selbelia.spring.ui.theme.springSlate
import com.selbelia.spring.ui.theme.springYellow
import com.selbelia.spring.ui.theme.springYellowDeep

/**
 * Shared composable lambdas (labels, titles, icons and empty-state texts) used by the profile screens.
 */
internal object ComposableSingletonsProfileScreens {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which place their
     * content in a Row, so this label can only be invoked where such a receiver is supplied.
     */
    val backButtonLabel: @Composable RowScope.() -> Unit = { Text(localizedUiText("Back")) }
    val profileTitle: @Composable () -> Unit = { Text(localizedUiText("Profile")) }
    /**
     * The content description is the same localized word as the back label, which gives screen
     * readers a name for an icon that has no visible text.
     */
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back")) }
    val editTextButtonLabel: @Composable RowScope.() -> Unit = { Text(localizedUiText("Edit"), fontWeight = FontWeight.Bold) }
    val joinLiveButtonLabel: @Composable RowScope.() -> Unit = { Text(localizedUiText("Join Live")) }
    /**
     * Tinted with springYellow, while the other button labels here keep the colour their slot
     * provides.
     */
    val recordTextButtonLabel: @Composable RowScope.() -> Unit = { Text(localizedUiText("Record"), fontWeight = FontWeight.Bold, color = springYellow) }
    /**
     * A standalone row with 12 dp padding on every side: trophy icon, an 8 dp gap, then the
     * heading, all centred vertically and packed from the start.
     */
    val fanRankRow: @Composable () -> Unit = {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A null contentDescription makes accessibility services skip the icon; the heading
            // beside it carries the meaning.
            Icon(Icons.Outlined.EmojiEvents, contentDescription = null, tint = springYellowDeep)
            Spacer(Modifier.width(8.dp))
            Text(localizedUiText("Fan Rank"), style = MaterialTheme.typography.titleSmall)
        }
    }
    /**
     * The LazyItemScope receiver means this can only be used as the content of one lazy-list item,
     * not as a free-standing composable.
     */
    val noCastsText: @Composable LazyItemScope.() -> Unit = { Text(localizedUiText("No casts here yet."), color = springSlate) }
    val noTalksText: @Composable LazyItemScope.() -> Unit = { Text(localizedUiText("No talks posted yet."), color = springSlate) }
    val noLikedCastsText: @Composable LazyItemScope.() -> Unit = { Text(localizedUiText("No liked casts yet."), color = springSlate) }
    val storageEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(localizedUiText("Storage is empty. Bookmark casts to save them here."), color = springSlate)
    }
    val savedLiveDownloadsText: @Composable LazyItemScope.() -> Unit = {
        Text(localizedUiText("Saved Live downloads are only available on your profile."), color = springSlate)
    }

    /**
     * This text is passed to Text as written, without going through localizedUiText, unlike the
     * texts around it.
     */
    val noSavedLiveText: @Composable LazyItemScope.() -> Unit = {
        Text("No saved Live recordings. Downloads are available for one hour after a broadcast ends.", color = springSlate)
    }
    /**
     * Icon, 6 dp gap and word sit side by side in the caller's RowScope; the icon has no
     * description, since the word beside it already says Download.
     */
    val downloadButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, null)
        Spacer(Modifier.width(6.dp))
        Text(localizedUiText("Download"))
    }

    /**
     * Tinted white regardless of theme; the localized description is what screen readers announce
     * for this close control.
     */
    val closeProfilePictureIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, localizedUiText("Close profile picture"), tint = Color.White)
    }

    val deleteIconRed: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null, tint = springLiveRed) }
    val deleteSavedLiveTitle: @Composable () -> Unit = { Text(localizedUiText("Delete saved Live?")) }
    val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text(localizedUiText("Delete")) }
    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = { Text(localizedUiText("Cancel")) }

    /**
     * Builds exactly the same icon as deleteIconRed but is a separate value, so editing one leaves
     * the other unchanged.
     */
    val deleteIconRedSecond: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null, tint = springLiveRed) }

    val deleteCastTitle: @Composable () -> Unit = { Text(localizedUiText("Delete Cast?")) }
    /**
     * This label and cancelTextButtonLabelSecond repeat deleteButtonLabel and
     * cancelTextButtonLabel word for word; a wording change must be made in each copy.
     */
    val deleteButtonLabelSecond: @Composable RowScope.() -> Unit = { Text(localizedUiText("Delete")) }
    val cancelTextButtonLabelSecond: @Composable RowScope.() -> Unit = { Text(localizedUiText("Cancel")) }

    val editProfileTitle: @Composable () -> Unit = { Text(localizedUiText("Edit Profile")) }
    /**
     * backIcon and its Second to Fifth copies build identical icons; each is its own val, so all
     * five need the same edit to stay consistent.
     */
    val backIconSecond: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back")) }
    val nicknameLabel: @Composable () -> Unit = { Text(localizedUiText("Nickname")) }

    val profileNoticeBioLabel: @Composable () -> Unit = { Text(localizedUiText("Profile Notice / Bio")) }

    /**
     * The YYYY-MM-DD format appears only in this label text; nothing here checks the entered date.
     */
    val birthdayLabel: @Composable () -> Unit = { Text(localizedUiText("Birthday (YYYY-MM-DD)")) }

    val voiceProfileTitle: @Composable () -> Unit = { Text(localizedUiText("Voice Profile")) }
    val backIconThird: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back")) }
    val reRecordOutlinedButtonLabel: @Composable RowScope.() -> Unit = { Text(localizedUiText("Re-record")) }
    val saveVoiceProfileButtonLabel: @Composable RowScope.() -> Unit = { Text(localizedUiText("Save Voice Profile"), fontWeight = FontWeight.Bold) }

    val backIconFourth: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back")) }

    /**
     * Passed to Text unchanged, without localizedUiText.
     */
    val mentionText: @Composable () -> Unit = { Text("@mention") }
    val privateText: @Composable () -> Unit = { Text(localizedUiText("Private")) }
    /**
     * The limit of 100 exists only in this placeholder wording; no length check is made here.
     */
    val fanMessagePlaceholder: @Composable () -> Unit = { Text(localizedUiText("Write a fan message (max 100)...")) }
    /**
     * Carries a localized description, so screen readers announce this icon as Post, and uses
     * springYellowDeep as the fan-rank trophy does.
     */
    val postIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = localizedUiText("Post"), tint = springYellowDeep) }
    val noFanBoardMessagesText: @Composable LazyItemScope.() -> Unit = {
        Text(localizedUiText("No messages on this Fan Board yet."), color = springSlate)
    }
    /**
     * The outlined delete icon has a description and a slate tint, unlike the filled red delete
     * icons above, which have none.
     */
    val deleteOutlinedIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = localizedUiText("Delete"), tint = springSlate)
    }

    val connectionsTitle: @Composable () -> Unit = { Text(localizedUiText("Connections")) }
    val backIconFifth: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back")) }
    val followersLabel: @Composable () -> Unit = { Text(localizedUiText("Followers")) }
    val followingLabel: @Composable () -> Unit = { Text(localizedUiText("Following")) }
    val searchFollowersPlaceholder: @Composable () -> Unit = { Text(localizedUiText("Search followers...")) }
    /**
     * A null description makes screen readers skip this icon.
     */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }
}
