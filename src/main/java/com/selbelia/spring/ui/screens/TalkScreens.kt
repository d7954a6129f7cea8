/*
 * The talk composer and the talk detail page. The composer collects the text, title, background,
 * text size and colour, one-day and private choices and hands them to onSubmit. The detail page
 * shows the talk card with like, share and copy, the owner's edit and delete, voice replies that
 * can be recorded, played and liked, and the comments with paging, posting and deleting one's own.
 */
package com.selbelia.spring.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.TalkBgColor
import com.selbelia.spring.model.TalkComment
import com.selbelia.spring.model.TalkItem
import com.selbelia.spring.model.TalkVoiceReply
import com.selbelia.spring.ui.components.formatDuration
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springLiveRed
import com.selbelia.spring.ui.theme.springSlate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onSubmit receives title, text, background, text size, text colour, background image uri,
 * one-day and private, the order of SpringViewModel.createTalk. A blank text is refused here.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AddTalkScreen(
    onBack: () -> Unit,
    onSubmit: (String, String, TalkBgColor, Int, Long, String?, Boolean, Boolean) -> Unit,
) {
    val title = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val bgColor = remember { mutableStateOf(TalkBgColor.BLUE) }
    val customImageUri = remember { mutableStateOf<String?>(null) }
    val textSizeSp = remember { mutableIntStateOf(20) }
    val textColorHex = remember { mutableStateOf(0xFFFFFFFFL) }
    val isOneDayOnly = remember { mutableStateOf(false) }
    val isProfilePrivate = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) customImageUri.value = uri.toString()
    }
    val colors = TalkBgColor.entries
    val blankText = localizedUiText("Talk text cannot be blank")

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(localizedUiText("Create Talk")) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back")) } },
                actions = {
                    TextButton(
                        onClick = {
                            if (text.value.isBlank()) {
                                error.value = blankText
                            } else {
                                onSubmit(title.value, text.value, bgColor.value, textSizeSp.intValue, textColorHex.value,
                                    customImageUri.value, isOneDayOnly.value, isProfilePrivate.value)
                            }
                        },
                        modifier = Modifier.testTag("add_talk_post_button"),
                    ) { Text(localizedUiText("Post Talk")) }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(localizedUiText("Talk title (optional)")) },
                singleLine = true,
            )
            // The preview card shows the text on the chosen background, size and colour.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 160.dp)
                    .background(Color(bgColor.value.argbHex), RoundedCornerShape(16.dp)).padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it; error.value = null },
                    modifier = Modifier.fillMaxWidth().testTag("add_talk_text_input"),
                    placeholder = { Text(localizedUiText("Tap to write your Talk prompt..."), color = Color.White.copy(alpha = 0.7f)) },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = textSizeSp.intValue.sp, color = Color(textColorHex.value)),
                )
            }
            error.value?.let { Text(it, color = springLiveRed, style = MaterialTheme.typography.bodySmall) }

            Text(localizedUiText("Talk background"), style = MaterialTheme.typography.titleSmall)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(
                    count = colors.size,
                    key = TalkBgColorKey({ it.name }, colors),
                    contentType = TalkBgColorContentType(TalkBgColorDefaultContentType(), colors),
                ) { index -> with(TalkBgColorSwatchItem(colors, bgColor, customImageUri)) { Content(index) } }
            }
            TextButton(onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                Text(localizedUiText("Pick background photo"))
            }

            Text(localizedUiText("Text style"), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(localizedUiText("Size"))
                listOf(16, 20, 24, 28).forEach { size ->
                    FilterChip(selected = textSizeSp.intValue == size, onClick = { textSizeSp.intValue = size }, label = { Text("$size") })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(0xFFFFFFFFL, 0xFF000000L, 0xFFE5A429L).forEach { argb ->
                    FilterChip(
                        selected = textColorHex.value == argb,
                        onClick = { textColorHex.value = argb },
                        label = { Box(Modifier.padding(2.dp).background(Color(argb)).padding(8.dp)) },
                    )
                }
            }
            SwitchRow(localizedUiText("24-Hour One-Day Talk"), isOneDayOnly)
            SwitchRow(localizedUiText("Hide on Public Profile"), isProfilePrivate)
        }
    }
}

@Composable
private fun SwitchRow(label: String, state: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}

/**
 * talk is null until the talks list holds the id. Comments are paged through onLoadComments
 * (talk id, cursor), posted through onPostComment and deleted through onDeleteComment (talk id,
 * comment id). A voice reply is recorded through audioEngine and handed to onSyncAddReply as
 * caption, whole seconds and file path.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun TalkDetailScreen(
    talk: TalkItem?,
    activePlayer: ActivePlayerState?,
    audioEngine: AudioEngine,
    currentUserId: String,
    onBack: () -> Unit,
    onToggleLike: () -> Unit,
    onIncrementShJoin: () -> Unit,
    onIncrementShShare: () -> Unit,
    onIncrementShCopy: () -> Unit,
    onPlayReply: (TalkVoiceReply) -> Unit,
    onToggleLikeReply: (String) -> Unit,
    onEditTalk: (String, String, Boolean) -> Unit,
    onDeleteTalk: () -> Unit,
    onSyncAddReply: (String, Int, String?) -> Unit,
    onNavigateToProfile: (String) -> Unit,
    onToggleFollow: (String) -> Unit,
    onLoadComments: (String, String?) -> Unit,
    onPostComment: suspend (String, String) -> Boolean,
    onDeleteComment: (String, String) -> Unit,
) {
    if (talk == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Button(onClick = onBack) { Text(localizedUiText("Back")) }
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isOwner = talk.authorId == currentUserId
    val showEdit = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(talk.title ?: talk.authorName, maxLines = 1) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedUiText("Back")) } },
                actions = {
                    IconButton(onClick = {
                        onIncrementShShare()
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, talk.text)
                        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }) { Icon(Icons.Filled.Share, localizedUiText("Share")) }
                    IconButton(onClick = {
                        onIncrementShCopy()
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("talk", talk.text))
                    }) { Icon(Icons.Filled.ContentCopy, localizedUiText("Copy")) }
                    if (isOwner) {
                        IconButton(onClick = { showEdit.value = true }, modifier = Modifier.testTag("talk_edit_button")) {
                            Icon(Icons.Filled.Edit, localizedUiText("Edit Talk"))
                        }
                        IconButton(onClick = { showDelete.value = true }, modifier = Modifier.testTag("talk_delete_button")) {
                            Icon(Icons.Filled.Delete, localizedUiText("Delete Talk"))
                        }
                    }
                },
            )
        },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = commentText.value,
                    onValueChange = { commentText.value = it },
                    modifier = Modifier.weight(1f).testTag("talk_comment_input"),
                    placeholder = { Text(localizedUiText("Write a comment...")) },
                )
                IconButton(
                    onClick = {
                        val text = commentText.value
                        scope.launch { if (onPostComment(talk.id, text)) commentText.value = "" }
                    },
                    enabled = commentText.value.isNotBlank(),
                    modifier = Modifier.testTag("talk_comment_send_button"),
                ) { Icon(Icons.AutoMirrored.Filled.Send, localizedUiText("Send")) }
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Column(
                    Modifier.fillMaxWidth().heightIn(min = 180.dp).background(Color(talk.bgColor.argbHex), RoundedCornerShape(18.dp)).padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(talk.authorName, color = Color.White, modifier = Modifier.weight(1f).clickable { onNavigateToProfile(talk.authorId) })
                        if (!isOwner) TextButton(onClick = { onToggleFollow(talk.authorId) }) { Text("Follow", color = Color.White) }
                    }
                    talk.title?.let { Text(it, color = Color(talk.textColorHex), style = MaterialTheme.typography.titleMedium) }
                    Text(talk.text, color = Color(talk.textColorHex), fontSize = talk.textSizeSp.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onToggleLike, modifier = Modifier.testTag("talk_like_button")) {
                            Icon(if (talk.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, localizedUiText("Like talk"), tint = if (talk.isLiked) springLiveRed else Color.White)
                        }
                        Text("${talk.likeCount}  •  ${talk.visitCount}  •  ${talk.createdAgo}", color = Color.White)
                    }
                }
            }
            item { Text(localizedUiText("Voice Replies"), style = MaterialTheme.typography.titleMedium) }
            item { VoiceReplyRecorder(audioEngine, onIncrementShJoin, onSyncAddReply) }
            val replyRow = TalkDetailVoiceReplyItem(talk.voiceReplies, activePlayer, onPlayReply) { reply -> onToggleLikeReply(reply.id) }
            items(count = talk.voiceReplies.size) { index -> replyRow(this, index) }
            item { Text(localizedUiText("Comments"), style = MaterialTheme.typography.titleMedium) }
            val commentRow = TalkDetailCommentItem(talk.comments, currentUserId, talk, onDeleteComment)
            items(count = talk.comments.size) { index -> commentRow(this, index) }
            // The next page is asked for once the end of the list is shown and the server gave a cursor.
            if (talk.commentsNextCursor != null) {
                item { LaunchedEffect(talk.commentsNextCursor) { onLoadComments(talk.id, talk.commentsNextCursor) } }
            }
        }
    }

    if (showEdit.value) {
        val title = remember { mutableStateOf(talk.title.orEmpty()) }
        val text = remember { mutableStateOf(talk.text) }
        val private = remember { mutableStateOf(talk.isProfilePrivate) }
        AlertDialog(
            onDismissRequest = { showEdit.value = false },
            title = { Text(localizedUiText("Edit Talk")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(title.value, { title.value = it }, label = { Text(localizedUiText("Title")) }, modifier = Modifier.testTag("talk_edit_title"))
                    OutlinedTextField(text.value, { text.value = it }, label = { Text(localizedUiText("Text")) }, modifier = Modifier.testTag("talk_edit_text"))
                    SwitchRow(localizedUiText("Private Talk"), private)
                }
            },
            confirmButton = {
                TextButton(onClick = { onEditTalk(title.value, text.value, private.value); showEdit.value = false }) { Text(localizedUiText("Save")) }
            },
            dismissButton = { TextButton(onClick = { showEdit.value = false }) { Text(localizedUiText("Cancel")) } },
        )
    }
    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            title = { Text(localizedUiText("Delete Talk")) },
            text = { Text(localizedUiText("This Talk and its comments will be deleted.")) },
            confirmButton = { TextButton(onClick = { showDelete.value = false; onDeleteTalk() }) { Text(localizedUiText("Delete"), color = springLiveRed) } },
            dismissButton = { TextButton(onClick = { showDelete.value = false }) { Text(localizedUiText("Cancel")) } },
        )
    }
}

/**
 * Records a voice reply of up to 30 seconds: the mic starts, stop ends the take, and Post hands the
 * caption, the seconds and the file to onSyncAddReply. onJoin is reported when a recording starts.
 */
@Composable
private fun VoiceReplyRecorder(
    audioEngine: AudioEngine,
    onJoin: () -> Unit,
    onSyncAddReply: (String, Int, String?) -> Unit,
) {
    val recording = remember { mutableStateOf(false) }
    val seconds = remember { mutableIntStateOf(0) }
    val path = remember { mutableStateOf<String?>(null) }
    val caption = remember { mutableStateOf("") }
    DisposableEffect(audioEngine) { StopAudioOnDispose(audioEngine) }
    LaunchedEffect(recording.value) {
        while (recording.value) {
            delay(1000)
            seconds.intValue++
            if (seconds.intValue >= 30) {
                path.value = audioEngine.stopRecording() ?: path.value
                recording.value = false
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = caption.value,
            onValueChange = { caption.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(localizedUiText("Optional caption for your voice reply...")) },
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(
                onClick = {
                    if (recording.value) {
                        path.value = audioEngine.stopRecording() ?: path.value
                        recording.value = false
                    } else {
                        seconds.intValue = 0
                        path.value = audioEngine.startRecording("talk_reply")
                        recording.value = path.value != null
                        if (recording.value) onJoin()
                    }
                },
                modifier = Modifier.testTag("talk_voice_record_button"),
            ) { Icon(if (recording.value) Icons.Filled.Stop else Icons.Filled.Mic, localizedUiText("Record")) }
            Text(formatDuration(seconds.intValue), modifier = Modifier.weight(1f))
            TextButton(
                onClick = {
                    onSyncAddReply(caption.value, seconds.intValue, path.value)
                    caption.value = ""; seconds.intValue = 0; path.value = null
                },
                enabled = !recording.value && path.value != null && seconds.intValue > 0,
                modifier = Modifier.testTag("talk_voice_post_button"),
            ) { Text(localizedUiText("Post")) }
        }
    }
}

/** One comment: author, text and time, with a delete button on the viewer's own comments. */
@Composable
internal fun CommentContent(
    comment: TalkComment,
    currentUserId: String,
    talk: TalkItem,
    onDeleteComment: (String, String) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(comment.authorName, style = MaterialTheme.typography.labelLarge)
            Text(comment.text, style = MaterialTheme.typography.bodyMedium)
            Text(comment.createdAt, color = springSlate, style = MaterialTheme.typography.labelSmall)
        }
        if (comment.authorId == currentUserId) {
            IconButton(onClick = { onDeleteComment(talk.id, comment.id) }, modifier = Modifier.testTag("delete_comment_${comment.id}")) {
                Icon(Icons.Filled.Delete, localizedUiText("Delete comment"), tint = springSlate)
            }
        }
    }
}

/** One voice reply: play or pause, author, caption and length, and its like count. */
@Composable
internal fun VoiceReplyContent(
    reply: TalkVoiceReply,
    isPlayingReply: Boolean,
    onPlayVoiceReply: (TalkVoiceReply) -> Unit,
    onToggleLikeReply: (TalkVoiceReply) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        val onPlay = remember(reply, onPlayVoiceReply) { PlayVoiceReplyAction(onPlayVoiceReply, reply) }
        IconButton(onClick = onPlay, modifier = Modifier.testTag("play_reply_${reply.id}")) { TalkVoiceReplyIcon(isPlayingReply).Content() }
        Column(Modifier.weight(1f)) {
            Text(reply.authorName, style = MaterialTheme.typography.labelLarge)
            if (reply.caption.isNotBlank()) Text(reply.caption, style = MaterialTheme.typography.bodySmall)
            Text("${formatDuration(reply.durationSec)}  •  ${reply.timeAgo}", color = springSlate, style = MaterialTheme.typography.labelSmall)
        }
        val onLike = remember(reply, onToggleLikeReply) { ToggleLikeReplyAction({ _ -> onToggleLikeReply(reply) }, reply) }
        IconButton(onClick = onLike, modifier = Modifier.testTag("like_reply_${reply.id}")) {
            Icon(if (reply.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, localizedUiText("Like reply"), tint = if (reply.isLiked) springLiveRed else springSlate)
        }
        Text("${reply.likeCount}")
    }
}
