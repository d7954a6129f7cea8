/*
 * Renders the detail page for one cast item, with playback, reply and gifting controls, by handing
 * the caller's callbacks to the top bar, reply bar and body. Playback state is read from the
 * shared ActivePlayerState. Gift state lives locally: a successful gift closes the sheet and
 * queues a numbered celebration.
 */
package com.selbelia.spring.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.AudioFile
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.selbelia.spring.R
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.MAX_CAST_DURATION_SEC
import com.selbelia.spring.model.MIN_CAST_DURATION_SEC
import com.selbelia.spring.model.RecorderState
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.ui.components.AnimatedEqualizer
import com.selbelia.spring.ui.components.GiftCelebration
import com.selbelia.spring.ui.components.avatarMark
import com.selbelia.spring.ui.components.CoverArtwork
import com.selbelia.spring.ui.components.SpCoinMark
import com.selbelia.spring.ui.components.SpringGiftBottomSheet
import com.selbelia.spring.ui.components.formatDuration
import com.selbelia.spring.ui.components.formatIdr
import com.selbelia.spring.ui.components.localizedResource
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.SpringCharcoal
import com.selbelia.spring.ui.theme.SpringDarkCard
import com.selbelia.spring.ui.theme.SpringDarkRoom
import com.selbelia.spring.ui.theme.SpringYellow
import com.selbelia.spring.ui.theme.springCharcoal
import com.selbelia.spring.ui.theme.springDarkRoom
import com.selbelia.spring.ui.theme.springLiveRed
import com.selbelia.spring.ui.theme.springSlate
import com.selbelia.spring.ui.theme.springYellow
import com.selbelia.spring.ui.theme.springYellowDeep
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/* ────────────────────────────────────────────────────────────────────────── */
/*  CAST DETAIL SCREEN                                                        */
/* ────────────────────────────────────────────────────────────────────────── */

@Composable
fun CastDetailScreen(
    item: CastItem?,
    activePlayer: ActivePlayerState?,
    spBalance: Int,
    onBack: () -> Unit,
    onPlay: (CastItem) -> Unit,
    onSync: (Int) -> Unit,
    onLiked: () -> Unit,
    onDownload: () -> Unit,
    onComment: (String) -> Unit,
    onGift: (SpringGift) -> Boolean,
    onProfile: (String) -> Unit,
    onBuySp: () -> Unit,
) {
    // With no item there is nothing to show, so only a back button is drawn and no further state
    // is created.
    if (item == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Button(onClick = onBack) { Text("Go back") }
        }
        return
    }
    // The shared player state may belong to another item, so this screen shows as playing only
    // when the IDs match and that state is playing.
    val isPlayingNow = activePlayer?.itemId == item.id && activePlayer.isPlaying
    // If another item owns the player, the position shown falls back to 0.
    val currentSec = if (activePlayer?.itemId == item.id) activePlayer.currentSec else 0

    val replyText = remember { mutableStateOf("") }
    val showGiftSheet = remember { mutableStateOf(false) }
    // Holds the gift paired with its sequence number from giftCount, so each celebration can be
    // told apart from later ones.
    var pendingGift by remember { mutableStateOf<Pair<Int, SpringGift>?>(null) }
    var giftCount by remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = { CastDetailTopBar(item, onBack, onDownload) },
        bottomBar = { CastDetailSurface(replyText, onComment) },
    ) { padding ->
        CastDetailBody(item, onProfile, currentSec, onSync, onLiked,
            onPlay, isPlayingNow, showGiftSheet, padding)
    }

    // The sheet closes and a celebration is queued only when onGiftSp returns true; on false the
    // sheet stays open.
    if (showGiftSheet.value) {
        SpringGiftBottomSheet(
            djName = item.djName,
            djAvatarIndex = item.djAvatarKey.ordinal,
            onDismiss = { showGiftSheet.value = false },
            onGift = { gift ->
                val ok = onGift(gift)
                if (ok) { showGiftSheet.value = false; giftCount++; pendingGift = giftCount to gift }
            },
            onOpenStore = { closeGiftSheetThen(onBuySp, showGiftSheet) },
            isLive = false,
        )
    }
    // onDone clears only a matching number, so if gift 2 is sent before celebration 1 ends,
    // onDone(1) leaves gift 2 in place.
    GiftCelebration(
        gift = pendingGift?.second,
        giftNumber = pendingGift?.first ?: 0,
        djName = item.djName,
        djAvatarKey = item.djAvatarKey,
        onDone = { num -> if (pendingGift?.first == num) pendingGift = null },
    )
}

/*
 * Builds the cast detail screen's top app bar and bottom reply bar with Jetpack Compose. The bar's
 * bookmark action takes its icon and tint from CastItem.isSaved and reports taps through onSave.
 * The reply bar edits a MutableState<String> that the caller owns, and it passes the text to
 * onSend. The accessors at the end read or write state holders they never create.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun CastDetailTopBar(item: CastItem, onBack: () -> Unit, onSave: () -> Unit) {
    TopAppBar(
        title = { castTitle() },
        navigationIcon = { IconButton(onBack) { backIcon() } },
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
                    setDetailText(replyText, it)
                }
            },
            modifier = Modifier
                .weight(1f)
                .testTag("cast_reply_input"),
            placeholder = { replyPlaceholder() },
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // onSend gets the value first, then the field is cleared. The button is disabled for blank
        // text, so whitespace-only replies are never sent.
        IconButton(
            onClick = {
                onSend(replyText.value)
                setDetailText(replyText, "")
            },
            enabled = replyText.value.isNotBlank(),
            modifier = Modifier.testTag("cast_reply_send_button"),
        ) { sendIcon() }
    }
}

private fun readReplyText(replyText: MutableState<String>): String = replyText.value

/**
 * Returns null whenever the holder has no pair set.
 */
private fun readPair(state: MutableState<Pair<Int, SpringGift>?>): Pair<Int, SpringGift>? = state.value

/**
 * Reads intValue, so the holder's integer is not boxed.
 */
private fun readInt(state: MutableIntState): Int = state.intValue

/*
 * Renders the detail view for a single cast item as a lazy list, with a player card on top and a
 * list of replies below it. The caller owns all state: playback position, play state and the item
 * itself all come in as parameters. User actions leave through callbacks: seeking, liking, playing
 * and opening the DJ. One MutableState flag links the two functions: the gift button raises it,
 * and the close handler lowers it before calling onClose.
 */
/**
 * Draws nothing of its own state, so it recomposes only when the caller passes new values.
 * innerPadding is applied to the outer list so the content stays clear of whatever space the
 * caller reserves.
 */
@Composable
private fun CastDetailBody(
    item: CastItem, 
    openDj: (String) -> Unit, 
    positionSec: Int, 
    seekTo: (Int) -> Unit, 
    onLike: () -> Unit, 
    onPlay: (CastItem) -> Unit, 
    activeCastShouldPlay: Boolean, 
    showGiftDialog: MutableState<Boolean>, 
    innerPadding: PaddingValues
) {
 // Each block below is a separate lazy item, so spacedBy puts 16dp between the card, the header
 // and every reply row.
 androidx.compose.foundation.lazy.LazyColumn(
 modifier = Modifier
 .fillMaxSize()
 .padding(innerPadding),
 contentPadding = PaddingValues(16.dp),
 verticalArrangement = Arrangement.spacedBy(16.dp)
 ) {
 item {
 // ───── Player Card ─────
 Surface(
 modifier = Modifier.fillMaxWidth(),
 shape = RoundedCornerShape(22.dp),
 color = springDarkRoom,
 contentColor = Color.White
 ) {
 Column(
 modifier = Modifier.padding(20.dp),
 verticalArrangement = Arrangement.Top,
 horizontalAlignment = Alignment.CenterHorizontally
 ) {
 // Cover Art
 CoverArtwork(
 coverKey = item.coverKey,
 customCoverUri = item.customCoverUri,
 title = item.title,
 modifier = Modifier
 .size(190.dp)
 .clip(RoundedCornerShape(18.dp))
 )
 Spacer(Modifier.height(16.dp))
 
 Text(
 item.title,
 color = Color.White,
 style = MaterialTheme.typography.titleLarge
 )
 Spacer(Modifier.height(4.dp))
 // The tap handler passes item.djId rather than the displayed djName, so openDj receives an
 // identifier, not a label.
 Text(
 text = item.djName,
 color = springYellow,
 style = MaterialTheme.typography.bodyMedium,
 modifier = Modifier.clickable { openDj(item.djId) }
 )
 Spacer(Modifier.height(8.dp))

 // Tags Row
 Row(
 horizontalArrangement = Arrangement.spacedBy(8.dp),
 verticalAlignment = Alignment.Top
 ) {
 // One chip is added per tag, with a "#" prefix. Its onClick is empty, so the chips only display
 // the tags.
 item.tags.forEach { tag ->
 AssistChip(
 onClick = {},
 label = {Text("#$tag", color = Color.White)}
 )
 }
 }

 // The slider that follows is driven entirely by positionSec and does not keep its own value. Each
 // drag reports through seekTo after toInt truncation, so 42.7 becomes 42. The upper bound is
 // coerced to at least 1, so a durationSec of 0 gives the range 0f..1f instead of an empty 0f..0f.
 Spacer(Modifier.height(14.dp))

 // Slider Timeline
 Slider(
 value = positionSec.toFloat(),
 onValueChange = { seekTo(it.toInt()) },
 valueRange = 0f..item.durationSec.coerceAtLeast(1).toFloat(),
 colors = SliderDefaults.colors(
 thumbColor = springYellow,
 activeTrackColor = springYellow
 )
 )
 
 Row(
 modifier = Modifier.fillMaxWidth(),
 horizontalArrangement = Arrangement.SpaceBetween,
 verticalAlignment = Alignment.Top
 ) {
 // Shows the elapsed position from the same positionSec that drives the slider, so the two stay in
 // step.
 Text(
 formatDuration(positionSec), 
 color = Color.White.copy(alpha = 0.75f), 
 style = MaterialTheme.typography.labelSmall
 )
 // Shows the total length from item.durationSec, before the coercion applied to the slider range.
 Text(
 formatDuration(item.durationSec), 
 color = Color.White.copy(alpha = 0.75f), 
 style = MaterialTheme.typography.labelSmall
 )
 }

 Spacer(Modifier.height(10.dp))

 // Playback Controls
 Row(
 horizontalArrangement = Arrangement.spacedBy(24.dp),
 verticalAlignment = Alignment.CenterVertically
 ) {
 // onLike takes no argument, so the caller must already know which item to toggle. The icon and
 // tint change only when a new item with a changed isLiked arrives.
 IconButton(
 onClick = onLike,
 modifier = Modifier.testTag("cast_detail_like_button")
 ) {
 Icon(
 imageVector = if (item.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
 contentDescription = localizedUiText("Like"),
 tint = if (item.isLiked) springLiveRed else Color.White
 )
 }

 // The icon follows activeCastShouldPlay rather than any field of item, so it reflects the
 // caller's playback state for the active cast.
 IconButton(
 onClick = { onPlay(item) },
 modifier = Modifier
 .size(64.dp)
 .clip(CircleShape)
 .background(springYellow)
 .testTag("cast_detail_play_button")
 ) {
 Icon(
 imageVector = if (activeCastShouldPlay) Icons.Filled.Pause else Icons.Filled.PlayArrow,
 contentDescription = if (activeCastShouldPlay) "Pause" else "Play",
 modifier = Modifier.size(34.dp),
 tint = springCharcoal
 )
 }

 // This button only raises the shared flag; closeGiftSheetThen is what lowers it again.
 IconButton(
 onClick = { showGiftDialog.value = true },
 modifier = Modifier.testTag("cast_detail_gift_button")
 ) {
 Text("🎁", style = MaterialTheme.typography.headlineMedium)
 }
 }

 Spacer(Modifier.height(8.dp))
 
 // Stats
 Text(
 text = "▶ ${item.playCount} plays  •  ♥ ${item.likeCount} likes  •  Sp ${formatIdr(item.giftCount)}",
 color = Color.White.copy(alpha = 0.75f),
 style = MaterialTheme.typography.labelMedium
 )
 }
 }
 }

 // Replies Section Header
 item {
 // The count comes from replies.size, so an empty list shows a count of 0 and is followed by the
 // fallback text below.
 Text(
 text = localizedResource(R.string.cast_reply_count, item.replies.size),
 style = MaterialTheme.typography.titleMedium
 )
 }

 if (item.replies.isEmpty()) {
 item {
 // No replies fallback view
 Text(localizedUiText("No replies yet"))
 }
 } else {
 // Rows are keyed by reply id, so ids must be unique within the list, because duplicate keys make
 // the lazy list throw.
 items(
 items = item.replies,
 key = { it.id }
 ) { reply ->
 ListItem(
 headlineContent = {Text(reply.authorName)},
 supportingContent = {
 Text(localizedUiText(reply.text))
 },
 leadingContent = {
 avatarMark(null, reply.authorName)
 }
 )
 }
 }
 }
}
/**
 * Lowers the gift flag first and then calls onClose, so the flag is already false by the time
 * onClose runs.
 */
private fun closeGiftSheetThen(onClose: () -> Unit, showGiftDialog: MutableState<Boolean>) {
 showGiftDialog.value = false
 onClose()
}

/*
 * Holds reusable Compose slot contents, text labels and icons, for the screens that show a cast
 * with its replies and the screen that records a new one. Each is a top-level lambda value that is
 * passed straight into a component's slot parameter. Every user-facing string goes through
 * localizedUiText inside the lambda, so the text is looked up each time the slot is composed, not
 * once at load. Because they are top-level values, every caller receives the same lambda instance.
 */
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

/*
 * Builds the Compose screen for creating an audio cast, where the user picks a cover image, enters
 * a title and tags, records or picks audio through AudioEngine, and publishes. All screen state
 * lives in remembered state holders created in AddCastScreen. The holders are passed by reference
 * to onAudioPicked, onPermissionResult, onBackPressed, onPublishClick and CastCardContent, so
 * their writes recompose this screen. Three activity-result launchers feed the chosen cover, the
 * chosen audio file and the microphone permission answer back into that state. A LaunchedEffect
 * counts recording time up to a cap, and a DisposableEffect calls release on the engine when the
 * screen leaves composition.
 */
/**
 * Publishing progress comes from the caller through isPublishing. The onPublish callback receives
 * a title, a tag list, a duration in seconds and two more strings, all assembled by
 * onPublishClick.
 */
@Composable
fun AddCastScreen(
    audioEngine: AudioEngine,
    isPublishing: Boolean,
    onBack: () -> Unit,
    onPublish: (String, List<String>, Int, String?, String?) -> Unit,
    onShowMessage: (String) -> Unit
) {
    // context and scope are not used here directly; they are handed to the audio picker handler
    // and the recorder card.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // Tags are kept as one free-text string and start prefilled with two comma-separated values.
    val tags = remember { mutableStateOf("ASMR, Voice") }
    // coverUri stays null until an image is picked; both CoverArtwork calls receive it as
    // imageUrl.
    val coverUri = remember { mutableStateOf<String?>(null) }
    
    val recorderState = remember { mutableStateOf(RecorderState.EMPTY) }
    // Seconds of audio so far. The ticker below clamps it to 300 and never resets it itself.
    val recordedSeconds = remember { mutableIntStateOf(0) }
    // Set from stopRecording when the time cap is hit; the helpers can also write it.
    val audioFilePath = remember { mutableStateOf<String?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    // Cleared on every accepted title edit, so an error shows only until the user types again.
    val titleError = remember { mutableStateOf<String?>(null) }
    // While true, the publish button is disabled.
    val micDenied = remember { mutableStateOf(false) }

    // The picker returns null when the user cancels, so only a real pick replaces the current
    // cover.
    val coverPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> if (uri != null) coverUri.value = uri.toString() }
    )

    // GetContent yields a content URI, or null on cancel; every case is handled by onAudioPicked.
    val audioPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        onResult = { uri -> 
            onAudioPicked(scope, micDenied, audioEngine, onShowMessage, context, audioFilePath, recordedSeconds, recorderState, titleError, uri) }
    )

    // The permission answer arrives as a boolean and goes to onPermissionResult.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted -> onPermissionResult(onShowMessage, audioEngine, audioFilePath, recorderState, titleError, granted) }
    )

    // Recording counter
    LaunchedEffect(recorderState.value) {
        // The effect restarts on every recorder state change, which cancels the previous ticker.
        // Only the RECORDING state starts a new loop.
        if (recorderState.value == RecorderState.RECORDING) {
            while (recorderState.value == RecorderState.RECORDING) {
                // Ticks are one delay apart, so the count tracks wall time only roughly.
                delay(1000)
                // Example: at 299 the next tick gives 300. At 300, minOf keeps it at 300 and the
                // cap branch fires.
                recordedSeconds.intValue = minOf(recordedSeconds.intValue + 1, MAX_CAST_DURATION_SEC) // Limit 5 min
                if (recordedSeconds.intValue >= MAX_CAST_DURATION_SEC) {
                    // The return value of stopRecording becomes the audio path. Setting FINISHED
                    // then ends the loop and, through the key change, this coroutine.
                    audioFilePath.value = audioEngine.stopRecording()
                    recorderState.value = RecorderState.FINISHED
                }
            }
        }
    }

    // The Unit key makes this run once per entry into composition. The engine is released
    // whenever the screen leaves, however it leaves.
    DisposableEffect(Unit) {
        onDispose {
            audioEngine.release()
        }
    }

    // Layers, back to front: a full-screen cover image, a dark gradient scrim, then the form
    // column.
    Box(modifier = Modifier.fillMaxSize().background(SpringDarkRoom)) {
        CoverArtwork(
            key = CoverArtKey.ACOUSTIC_STAGE,
            imageUrl = coverUri.value,
            contentDescription = localizedUiText("Cast cover"),
            modifier = Modifier.fillMaxSize()
        )
        // The scrim alphas are 0.82 at the top, 0.68 in the middle and 0.96 at the bottom. They
        // dim the cover so the white text and controls stay readable.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(
                        SpringDarkRoom.copy(alpha = 0.82f),
                        SpringDarkRoom.copy(alpha = 0.68f),
                        SpringDarkRoom.copy(alpha = 0.96f)
                    )
                )
            )
        )
        // safeDrawing insets keep the controls clear of the system bars and display cutouts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back goes through onBackPressed, which receives showDialog, the flag that shows
                // the AlertDialog at the end of this function.
                IconButton(onClick = { onBackPressed(onBack, title, recordedSeconds, showDialog) }) { backIconWhite() }
                Text(
                    text = localizedUiText("Record Cast"),
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White
                )
                // ImageOnly limits the system picker to images. The thumbnail below launches the
                // same request.
                TextButton(onClick = { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, content = coverButtonText)
            }

            Spacer(modifier = Modifier.height(12.dp))
            // A 104dp rounded preview of the cover; tapping it is a second way to pick one.
            Box(
                modifier = Modifier
                    .size(104.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            ) {
                CoverArtwork(
                    key = CoverArtKey.ACOUSTIC_STAGE,
                    imageUrl = coverUri.value,
                    contentDescription = localizedUiText("Cast preview"),
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(modifier = Modifier.height(14.dp))

            // An edit that would pass 20 characters is dropped whole. For example, pasting 25
            // characters leaves the old title unchanged rather than truncating it.
            OutlinedTextField(
                value = title.value,
                onValueChange = { if (it.length <= 20) { title.value = it; titleError.value = null } },
                modifier = Modifier.fillMaxWidth().testTag("add_cast_title_input"),
                placeholder = castTitleLabel,
                maxLines = 2,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = SpringYellow, unfocusedBorderColor = Color.White.copy(alpha = 0.35f))
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Tags have no length limit and are kept to a single line.
            OutlinedTextField(
                value = tags.value,
                onValueChange = { tags.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = tagsLabel,
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = SpringYellow, unfocusedBorderColor = Color.White.copy(alpha = 0.35f))
            )

            // weight(1f) takes all leftover height, which pushes the recorder card and publish
            // button to the bottom.
            Spacer(modifier = Modifier.weight(1f))

            // The recorder card has a fixed height. CastCardContent shares the same recorder,
            // path, error and permission holders, so its changes show up here.
            Surface(modifier = Modifier.fillMaxWidth().height(218.dp), shape = RoundedCornerShape(24.dp), color = SpringDarkCard.copy(alpha = 0.94f)) {
                CastCardContent(recorderState, recordedSeconds, audioPicker, audioEngine, context, permissionLauncher, audioFilePath, titleError, micDenied)
            }
            
            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onPublishClick also gets isPublishing and all form state, including micDenied.
                Button(
                    onClick = { onPublishClick(isPublishing, onPublish, title, titleError, audioFilePath, recordedSeconds, micDenied, tags, coverUri) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .testTag("add_cast_publish_button"),
                    enabled = !isPublishing && !micDenied.value,
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SpringYellow, contentColor = SpringCharcoal)
                ) {
                    // The label follows isPublishing, the same flag that disables the button.
                    Text(if (isPublishing) "Publishing..." else "Publish Cast", fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // The dialog shows while showDialog is true. A tap outside or the dismiss button clears the
    // flag, and only the confirm button gets onBack.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = { DialogConfirmButton(onBack, showDialog) },
            dismissButton = { DialogDismissButton(showDialog) },
            title = discardCastTitle,
            text = discardCastMessage
        )
    }
}

/*
 * Connects the add-cast screen's Compose state holders to audio actions. Small private readers and
 * writers unwrap MutableState and MutableIntState values, and three handlers respond to a save
 * click, a picked audio file and a microphone permission result. A granted permission leads to
 * recording through the AudioEngine. A picked file first sets the import flag and then hands all
 * the screen state to an import coroutine in the caller's scope.
 */
// State readers and writers used by the add-cast screen.
private fun readText(state: MutableState<String>): String = state.value
private fun readLabel(state: MutableState<String>): String = state.value
private fun readCaption(state: MutableState<String>): String = state.value
private fun readRecorderState(state: MutableState<RecorderState>): RecorderState = state.value
/**
 * Reads intValue, the primitive accessor of MutableIntState, so the count is read without boxing.
 */
private fun readCount(state: MutableIntState): Int = state.intValue
private fun readHint(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMessage(state: MutableState<String>): String = state.value
private fun readToggle(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ─── Add Cast Screen ──────────────────────────────────────────────────────────

private fun beginRecording(
    engine: AudioEngine,
    recordingPath: MutableState<String?>,
    recorderState: MutableState<RecorderState>,
    errorMessage: MutableState<String?>
) {
    // The value returned by startRecording("cast") goes to setPath together with recordingPath,
    // and this happens before the recorder state is switched to RECORDING.
    setAudioPath(recordingPath, engine.startRecording("cast"))
    setRecorderState(recorderState, RecorderState.RECORDING)
    setErrorMessage(errorMessage, null)
}

// Leaves right away when nothing was entered; otherwise asks for confirmation first.
private fun onBackPressed(
    onBack: () -> Unit,
    profileName: MutableState<String>,
    selectedSamples: MutableIntState,
    affirmOverwrite: MutableState<Boolean>
) = if (readText(profileName).isBlank() && readCount(selectedSamples) <= 0) onBack() else writeFlag(affirmOverwrite, true)

/**
 * A null uri, as when no file was chosen, leaves every state untouched and launches nothing.
 */
private fun onAudioPicked(
    scope: CoroutineScope,
    isProcessingImport: MutableState<Boolean>,
    audioEngine: AudioEngine,
    onToggleSample: (String) -> Unit,
    context: Context,
    importProgressCaption: MutableState<String?>,
    selectedSamples: MutableIntState,
    profileName: MutableState<RecorderState>,
    errorMessage: MutableState<String?>,
    uri: Uri?
) {
    if (uri != null) {
        // The flag is set synchronously, so it is already true when launch returns. The same
        // holder is also passed into importAudioClip.
        writeToggle(isProcessingImport, true)
        scope.launch {
            importAudioClip(
                audioEngine, onToggleSample, context, uri, importProgressCaption,
                selectedSamples, profileName, errorMessage, isProcessingImport
            )
        }
    }
}

private fun onPermissionResult(
    onToggleSample: (String) -> Unit,
    audioEngine: AudioEngine,
    recordingPath: MutableState<String?>,
    recorderState: MutableState<RecorderState>,
    errorMessage: MutableState<String?>,
    granted: Boolean
) {
    // Only a granted permission reaches beginRecording. A denial passes a fixed explanatory string
    // to onToggleSample and leaves recorder state unchanged.
    if (granted) beginRecording(audioEngine, recordingPath, recorderState, errorMessage)
    else onToggleSample("Microphone permission is needed to record audio.")
}

/*
 * Drives a recording-and-publish form by reading and writing Compose state holders that the caller
 * owns and passes in. recordAudioClick moves the recorder through EMPTY, RECORDING, FINISHED and
 * PLAYBACK, calling AudioEngine at each step. onPublishClick checks the title, audio path,
 * duration and busy flag in turn, then passes the cleaned-up values to onSubmit. Both buttons
 * clear the shared busy flag before they act, and the setters at the end each write one holder.
 */
// Steps the recorder: start (asking for the microphone permission if needed), stop,
// play back the take, or stop playback.
private fun recordAudioClick(
    context: android.content.Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    engine: AudioEngine,
    state: MutableState<RecorderState>,
    path: MutableState<String?>,
    error: MutableState<String?>,
    duration: MutableIntState
) {
    when (state.value) {
        RecorderState.EMPTY -> {
            // Recording starts only once the permission is held; otherwise only the permission
            // request is launched and the state stays EMPTY.
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                beginRecording(engine, path, state, error)
            } else {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        RecorderState.RECORDING -> {
            val stoppedPath = engine.stopRecording()
            // If stopRecording returns null, the previous path is kept rather than being cleared.
            path.value = stoppedPath ?: path.value
            // A short take still ends in FINISHED so it can be played back, but it also sets an
            // error; for example, 12 seconds gives "Recording is 12s; minimum 30s required to
            // publish."
            if (duration.intValue < MIN_CAST_DURATION_SEC) {
                state.value = RecorderState.FINISHED
                error.value = "Recording is ${duration.intValue}s; minimum 30s required to publish."
            } else {
                state.value = RecorderState.FINISHED
            }
        }

        RecorderState.FINISHED -> {
            // The state is marked PLAYBACK before the engine starts, and the completion callback
            // sets it back to FINISHED when playback ends.
            state.value = RecorderState.PLAYBACK
            engine.startPlayback(path.value) {
                state.value = RecorderState.FINISHED
            }
        }

        RecorderState.PLAYBACK -> {
            engine.stopPlayback()
            state.value = RecorderState.FINISHED
        }
    }
}

/**
 * The checks run in order and stop at the first failure, so only one error message is written per
 * click.
 */
private fun onPublishClick(
    isPublishing: Boolean,
    onSubmit: (String, List<String>, Int, String?, String?) -> Unit,
    title: MutableState<String>,
    error: MutableState<String?>,
    path: MutableState<String?>,
    duration: MutableIntState,
    isProcessing: MutableState<Boolean>,
    tracks: MutableState<String>,
    description: MutableState<String?>
) {
    val normalizedTitle = readText(title).trim()
    if (normalizedTitle.length < 3) {
        error.value = "Title must be 3 to 20 characters."
        return
    }
    if (path.value.isNullOrBlank()) {
        error.value = "Record or import an audio file."
        return
    }
    if (readCount(duration) < MIN_CAST_DURATION_SEC) {
        error.value = "Audio must be at least 30 seconds."
        return
    }
    if (readCount(duration) > MAX_CAST_DURATION_SEC) {
        error.value = "Audio must not exceed 5 minutes."
        return
    }
    if (readFlag(isProcessing)) {
        error.value = "Wait for the audio import to finish."
        return
    }
    // This check comes after validation, so a click during publishing still shows errors but never
    // calls onSubmit again.
    if (isPublishing) return

    // Tracks are split on commas, trimmed, and emptied entries are dropped; for example, "a, ,b"
    // becomes ["a", "b"].
    onSubmit(
        normalizedTitle,
        readText(tracks)
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() },
        readCount(duration).coerceAtMost(MAX_CAST_DURATION_SEC),
        description.value,
        path.value
    )
}

@Composable
internal fun DialogConfirmButton(onCancel: () -> Unit, isProcessing: MutableState<Boolean>) {
    // The lambda is rebuilt only when onCancel changes. The busy flag is cleared before onCancel
    // runs.
    val handleCancel = remember(onCancel) {
        {
            writeFlag(isProcessing, false)
            onCancel()
        }
    }
    TextButton(onClick = handleCancel, content = discardButtonText)
}

@Composable
internal fun DialogDismissButton(isProcessing: MutableState<Boolean>) {
    // Because remember has no keys here, the lambda from the first composition is kept, along with
    // the isProcessing holder it captured then.
    val handleDismiss = remember {
        {
            writeFlag(isProcessing, false)
        }
    }
    TextButton(onClick = handleDismiss, content = keepEditingButtonText)
}

/**
 * Each setter below replaces the value in one holder, and Compose recomposes whatever reads that
 * holder.
 */
private fun setDetailText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedGift(state: MutableState<Pair<Int, SpringGift>?>, value: Pair<Int, SpringGift>?) {
    state.value = value
}

private fun setDetailCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTracks(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDescription(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setRecorderState(state: MutableState<RecorderState>, value: RecorderState) {
    state.value = value
}

internal fun setDuration(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setAudioPath(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/*
 * The recorder card of the add-cast screen: the time label, the upload or discard button, the
 * record button that steps the RecorderState machine through recordAudioClick, and a status line.
 * All state is the screen's: a non-null titleError replaces the status line, and isImporting
 * swaps the format label for a spinner.
 */
@Composable
private fun CastCardContent(
    recorderStateHolder: MutableState<RecorderState>,
    recordedSeconds: MutableIntState,
    pickAudioLauncher: ManagedActivityResultLauncher<String, Uri?>,
    audioEngine: AudioEngine,
    context: Context,
    recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    audioFilePath: MutableState<String?>,
    titleError: MutableState<String?>,
    isImporting: MutableState<Boolean>,
) {
    val recorderState = recorderStateHolder.value
    val durationSeconds = recordedSeconds.intValue
    val isProcessing = isImporting.value
    val errorMessage = titleError.value

    fun handleRecordTap() = recordAudioClick(context, recordPermissionLauncher, audioEngine, recorderStateHolder, audioFilePath, titleError, recordedSeconds)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The equalizer animates only while audio is being captured or played.
                AnimatedEqualizer(
                    isActive = recorderState == RecorderState.RECORDING || recorderState == RecorderState.PLAYBACK
                )
                val timeLabel = formatDuration(durationSeconds)
                // The time label turns red only while recording, matching the record button's
                // background.
                Text(
                    text = timeLabel,
                    color = if (recorderState == RecorderState.RECORDING) springLiveRed else springYellow,
                    style = MaterialTheme.typography.headlineMedium
                )
                // This label is built from the fixed limits, 300 and 30 seconds, and is not affected
                // by the current state.
                Text(
                    text = "/ ${formatDuration(MAX_CAST_DURATION_SEC)} (min ${formatDuration(MIN_CAST_DURATION_SEC)})",
                    color = Color.White.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the EMPTY state offers uploading. Every other state shows the discard
                // button in the same slot.
                if (recorderState == RecorderState.EMPTY) {
                    IconButton(
                        onClick = { pickAudioLauncher.launch("audio/*") },
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        uploadButtonContent()
                    }
                } else {
                    // Discards the current take and resets the recorder
                    IconButton(
                        onClick = {
                            audioEngine.stopRecording()
                            audioEngine.stopPlayback()
                            recordedSeconds.intValue = 0
                            audioFilePath.value = null
                            titleError.value = null
                            recorderStateHolder.value = RecorderState.EMPTY
                        },
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        stopButtonContent()
                    }
                }

                // The 90 dp circle is clipped before clickable, so the touch ripple is drawn as a
                // circle. The test tag lets UI tests find and tap this control.
                Box(
                    modifier = Modifier
                        .size(90.dp)
                        .clip(CircleShape)
                        .background(
                            if (recorderState == RecorderState.RECORDING) springLiveRed else springYellow
                        )
                        .testTag("add_cast_record_button")
                        .clickable { handleRecordTap() },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon shows the action the next tap will perform. Because this when is
                    // exhaustive over RecorderState, adding a state needs a branch here, in
                    // handleRecordTap, and in the status text.
                    val actionIcon = when (recorderState) {
                        RecorderState.EMPTY -> Icons.Rounded.Mic
                        RecorderState.RECORDING -> Icons.Filled.Stop
                        RecorderState.FINISHED -> Icons.Filled.PlayArrow
                        RecorderState.PLAYBACK -> Icons.Filled.Pause
                    }
                    val iconDescription = localizedUiText("Record control")
                    Icon(
                        imageVector = actionIcon,
                        contentDescription = iconDescription,
                        modifier = Modifier.size(38.dp),
                        tint = if (recorderState == RecorderState.RECORDING) Color.White else springCharcoal
                    )
                }

                // The spinner occupies the same slot as the "M4A" label, so only one of the two is
                // ever visible.
                if (isProcessing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = springYellow,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "M4A",
                        color = springYellow,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // An error always takes precedence; the run branch executes only when errorMessage is
            // null. The status strings below are not passed through localizedUiText, unlike the
            // error texts.
            errorMessage?.let { message ->
                Text(
                    text = message,
                    color = springLiveRed,
                    style = MaterialTheme.typography.bodySmall
                )
            } ?: run {
                val statusText = when (recorderState) {
                    RecorderState.EMPTY -> "Tap mic to record or upload audio"
                    RecorderState.RECORDING -> "Recording in progress..."
                    RecorderState.FINISHED -> "Ready to preview or publish"
                    RecorderState.PLAYBACK -> "Playing preview..."
                }
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
}

/**
 * Draws the 30 dp yellow cloud-upload icon shown inside the upload IconButton while the recorder
 * is EMPTY.
 */
@Composable
private fun uploadButtonContent() {
    Icon(
        imageVector = Icons.Filled.CloudUpload,
        contentDescription = localizedUiText("Upload"),
        modifier = Modifier.size(30.dp),
        tint = springYellow
    )
}

/**
 * Draws the 30 dp white stop icon used inside the discard IconButton in every state other than
 * EMPTY.
 */
@Composable
private fun stopButtonContent() {
    Icon(
        imageVector = Icons.Filled.Stop,
        contentDescription = localizedUiText("Stop"),
        modifier = Modifier.size(30.dp),
        tint = Color.White
    )
}
