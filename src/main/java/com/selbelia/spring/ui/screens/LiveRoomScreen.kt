/*
 * The live room: the DJ's header, the chat list, the chat field and the room's actions (like,
 * gifts, a custom image gift, share, members and moderation, and for the host mute, sleep timer
 * and end with its summary). Every action is handed to the caller's callbacks; the screen keeps
 * only which panel or dialog is open. A null room means the room has ended or is gone.
 */
package com.selbelia.spring.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelia.spring.data.ApiLiveMemberResponse
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.model.UserProfile
import com.selbelia.spring.ui.components.SpringGiftBottomSheet
import com.selbelia.spring.ui.components.UserAvatar
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.components.sendMemeGift
import com.selbelia.spring.ui.theme.SpringDarkRoom
import com.selbelia.spring.ui.theme.SpringLiveRed
import com.selbelia.spring.ui.theme.SpringSlate
import com.selbelia.spring.ui.theme.SpringYellow
import kotlinx.coroutines.launch

/**
 * onPanelClosed likes the room and onOpenMembers toggles the chat freeze (from the members
 * panel); onOpenSettings ends the host's Live, onExit closes a listener's room and onLeaveRoom
 * minimizes it. onSetSleepTimer gets the minutes, or null to turn the timer off.
 */
@Composable
fun LiveRoomScreen(
    room: LiveRoom?,
    profile: UserProfile,
    users: List<UserProfile>,
    members: List<ApiLiveMemberResponse>,
    currentDjChoiceUserIds: Set<String>,
    language: AppLanguage,
    isLoggedIn: Boolean,
    isAudioMuted: Boolean,
    springBalance: Int,
    activeLiveSleepMinutes: Int?,
    onMinimize: () -> Unit,
    onExit: () -> Unit,
    onSendMessage: (String) -> Unit,
    onToggleAudio: () -> Unit,
    onGiftSelected: (SpringGift) -> Unit,
    onGiftSuspend: suspend (SpringGift) -> Boolean,
    onPanelClosed: () -> Unit,
    onOpenMembers: () -> Unit,
    onSendPublicMessage: (String, String) -> Unit = { _, _ -> },
    onOpenSettings: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onChangeRole: (String, String) -> Unit,
    onKickUser: (String) -> Unit,
    onOpenRanking: () -> Unit,
    onOpenStore: () -> Unit,
    onShareRoom: () -> Unit,
    onLeaveRoom: () -> Unit,
    onToggleEnterEffects: () -> Unit = {},
    onSetSleepTimer: (Int?) -> Unit = {},
) {
    // The last room seen, so the recap after the host's Live ends can still show its numbers.
    var lastRoom by remember { mutableStateOf(room) }
    // The effect reruns whenever room changes and copies only non-null rooms. When room turns
    // null, lastRoom still holds the final snapshot that the recap needs.
    LaunchedEffect(room) { if (room != null) lastRoom = room }
    Box(Modifier.fillMaxSize().background(SpringDarkRoom)) {
        if (room == null) {
            // The recap appears only when the last room seen was hosted by this profile (djId
            // equals profile.id). A listener, or a screen that never saw a room, gets the plain
            // ended message instead.
            LiveRoomEndedContent(lastRoom?.takeIf { it.djId == profile.id }, onExit)
        } else {
            // The arguments are positional, so their order must match LiveRoomContent's parameter
            // list exactly. The caller's onPanelClosed, onOpenMembers and onOpenSettings land in
            // onLike, onToggleFreeze and onEndLive.
            LiveRoomContent(
                room, profile, members, currentDjChoiceUserIds, language, isLoggedIn, isAudioMuted, springBalance,
                activeLiveSleepMinutes, onMinimize, onExit, onSendMessage, onToggleAudio, onGiftSelected, onGiftSuspend,
                onPanelClosed, onOpenMembers, onOpenSettings, onOpenProfile, onChangeRole, onKickUser, onOpenRanking,
                onOpenStore, onShareRoom, onLeaveRoom, onSetSleepTimer,
            )
        }
    }
}

/**
 * The host gets a titled recap with the summary rows. Everyone else gets a one-line notice. Both
 * buttons call the same onExit.
 */
@Composable
private fun LiveRoomEndedContent(hostRoom: LiveRoom?, onExit: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (hostRoom != null) {
            Text(localizedUiText("Your Live has ended"), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(localizedUiText("ROOM RECAP"), color = SpringYellow, fontWeight = FontWeight.Bold)
            LiveSummaryRows(hostRoom)
            Button(onClick = onExit) { Text(localizedUiText("Back to Home")) }
        } else {
            Text(localizedUiText("This live room has ended."), color = Color.White)
            Button(onClick = onExit) { Text(localizedUiText("Return Home")) }
        }
    }
}

@Composable
private fun LiveSummaryRows(room: LiveRoom) {
    // With a start time, the duration is the wall-clock gap floored to whole minutes, measured
    // when the row is composed. For example, a start 150,000 ms ago gives 2 min. Without a start
    // time, the room's elapsedMinutes is used.
    val minutes = room.startedAtMillis?.let { ((System.currentTimeMillis() - it) / 60_000L).toInt() } ?: room.elapsedMinutes
    // Labels go through localizedUiText and values are shown as they are. The chat count leaves
    // out system messages and any message carrying gift Sp, so gifts are not counted twice.
    listOf(
        "Duration" to "$minutes min",
        "Likes" to room.likeCount.toString(),
        "Sp received" to room.spCount.toString(),
        "Chat messages" to room.messages.count { !it.isSystem && it.giftSp == 0 }.toString(),
    ).forEach { (label, value) ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(localizedUiText(label), color = SpringSlate)
            Text(value, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun LiveRoomContent(
    room: LiveRoom,
    profile: UserProfile,
    members: List<ApiLiveMemberResponse>,
    currentDjChoiceUserIds: Set<String>,
    language: AppLanguage,
    isLoggedIn: Boolean,
    isAudioMuted: Boolean,
    springBalance: Int,
    activeLiveSleepMinutes: Int?,
    onMinimize: () -> Unit,
    onExit: () -> Unit,
    onSendMessage: (String) -> Unit,
    onToggleAudio: () -> Unit,
    onGiftSelected: (SpringGift) -> Unit,
    onGiftSuspend: suspend (SpringGift) -> Boolean,
    onLike: () -> Unit,
    onToggleFreeze: () -> Unit,
    onEndLive: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onChangeRole: (String, String) -> Unit,
    onKickUser: (String) -> Unit,
    onOpenRanking: () -> Unit,
    onOpenStore: () -> Unit,
    onShareRoom: () -> Unit,
    onLeaveRoom: () -> Unit,
    onSetSleepTimer: (Int?) -> Unit,
) {
    // Host status comes from the room's djId. Manager status comes only from the members list:
    // this profile's entry must have the exact role string "manager".
    val isHost = room.djId == profile.id
    val isManager = members.any { it.id == profile.id && it.role == "manager" }
    // All the panel, dialog and draft state lives in this composable. It is lost when
    // LiveRoomContent leaves composition, for example when the room turns null.
    var chatText by remember { mutableStateOf("") }
    var showGifts by remember { mutableStateOf(false) }
    var showMembers by remember { mutableStateOf(false) }
    var showEndConfirm by remember { mutableStateOf(false) }
    var showSleepTimer by remember { mutableStateOf(false) }
    // A non-null URI is both the picked image and the flag that opens the custom gift dialog.
    var customImageUri by remember { mutableStateOf<Uri?>(null) }
    var customSp by remember { mutableStateOf("") }
    // This is kept as a MutableState object, not a delegated var, so sendMemeGift can read and
    // write the same flag. The dialog's Send button is disabled while it is true.
    val sendingMemeGift = remember { mutableStateOf(false) }
    // The scope is tied to this composable, so a gift send still running is cancelled if the room
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // A cancelled pick returns a null URI, which leaves the custom gift dialog closed.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> customImageUri = uri }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping the DJ's avatar opens the DJ's profile through onOpenProfile with room.djId.
            UserAvatar(
                avatarKey = room.djAvatarKey,
                avatarUri = room.djAvatarUri,
                displayName = room.djName,
                size = 40.dp,
                showLiveRing = true,
                isChoice = room.isChoice,
                defaultLogoAvatar = room.djDefaultLogoAvatar,
                modifier = Modifier.clickable { onOpenProfile(room.djId) },
            )
            Column(Modifier.weight(1f)) {
                Text(room.title, color = Color.White, fontWeight = FontWeight.Bold)
                Text("${room.djName} · ${room.memberCount} ${localizedUiText("listeners")}", color = SpringSlate)
            }
            // Everyone can minimize. The host's End Live only opens the confirmation dialog. A
            // listener's close button calls onExit directly.
            TextButton(onClick = onMinimize) { Text(localizedUiText("Minimize Live")) }
            if (isHost) {
                TextButton(onClick = { showEndConfirm = true }) { Text(localizedUiText("End Live"), color = SpringLiveRed) }
            } else {
                TextButton(onClick = onExit) { Text(localizedUiText("Close Live audio")) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onShareRoom) { Text(localizedUiText("Share")) }
            TextButton(onClick = onOpenRanking) { Text(localizedUiText("Ranking")) }
            // This opens the local listeners dialog. The member data itself arrives through the
            // members parameter.
            TextButton(onClick = { showMembers = true }) { Text(localizedUiText("Listeners")) }
            // Leave room is shown only to listeners, and Sleep only to the host, so each role sees
            // exactly one of the two.
            if (!isHost) TextButton(onClick = onLeaveRoom) { Text(localizedUiText("Leave room")) }
            if (isHost) {
                TextButton(onClick = { showSleepTimer = true }) {
                    // With an active timer the label carries its minutes; for example, 30 shows
                    // the localized Sleep word followed by "30 min".
                    Text(activeLiveSleepMinutes?.let { "${localizedUiText("Sleep")} $it min" } ?: localizedUiText("Sleep"))
                }
            }
        }
        // A greeting made only of whitespace is not shown.
        if (room.greeting.isNotBlank()) {
            Text(room.greeting, color = SpringYellow, modifier = Modifier.padding(horizontal = 12.dp))
        }
        if (room.isFrozen) {
            Text(localizedUiText("Chat frozen"), color = SpringLiveRed, modifier = Modifier.padding(horizontal = 12.dp))
        }
        // The item renderer is rebuilt on every composition from the current messages and the DJ
        // Choice user set. It is then called with the lazy item scope and an index.
        val messageItem = LiveRoomMessageItem(room.messages, language, currentDjChoiceUserIds, room)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Items are requested by count only, with no key, so rows are matched by position in
            // the list.
            items(room.messages.size) { index -> messageItem(this, index) }
        }
        // A removed user loses the chat field and Send button entirely. The like and gift row
        // below stays.
        if (room.isKicked) {
            Text(localizedUiText("You were removed from this room"), color = SpringLiveRed, modifier = Modifier.padding(12.dp))
        } else {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When chat is frozen, the field stays enabled for the host and managers. Their
                // placeholder still reads "Chat is frozen", because the frozen check comes before
                // the login check.
                OutlinedTextField(
                    value = chatText,
                    // Chat messages are at most 100 characters; longer input is refused.
                    onValueChange = { if (it.length <= 100) chatText = it },
                    enabled = !room.isFrozen || isHost || isManager,
                    placeholder = {
                        Text(localizedUiText(if (room.isFrozen) "Chat is frozen" else if (isLoggedIn) "Say something…" else "Join chat..."))
                    },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Whitespace-only text is neither sent nor cleared. Otherwise the field is cleared
                // right after onSendMessage returns, so the callback gets the untrimmed text.
                Button(onClick = {
                    if (chatText.isNotBlank()) {
                        onSendMessage(chatText)
                        chatText = ""
                    }
                }) { Text(localizedUiText("Send")) }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The like button shows the room's count, in red once this user has liked the room.
            TextButton(onClick = onLike) {
                Text("${localizedUiText("Like")} ${room.likeCount}", color = if (room.isLiked) SpringLiveRed else Color.White)
            }
            // Listeners get gifts, their Sp balance and the custom image gift. The host instead
            // gets the microphone toggle, whose icon and tint follow isAudioMuted.
            if (!isHost) {
                IconButton(onClick = { showGifts = true }) { Icon(Icons.Filled.CardGiftcard, contentDescription = "Gift", tint = SpringYellow) }
                Text("Sp $springBalance", color = Color.White)
                // The picker is limited to images. Its result lands in customImageUri through the
                // launcher callback above.
                TextButton(onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text(localizedUiText("Custom gift")) }
            } else {
                IconButton(onClick = onToggleAudio) {
                    Icon(
                        if (isAudioMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        contentDescription = if (isAudioMuted) "Microphone muted" else "Microphone on",
                        tint = if (isAudioMuted) SpringLiveRed else Color.White,
                    )
                }
            }
        }
    }

    // Every way out of the sheet (gift, store or dismiss) closes it first, then calls the caller's
    // callback.
    if (showGifts) {
        // The avatar index is the enum ordinal, so it depends on the declaration order of the DJ
        // avatar key enum.
        SpringGiftBottomSheet(
            djName = room.djName,
            djAvatarIndex = room.djAvatarKey.ordinal,
            onDismiss = { showGifts = false },
            onGift = { gift ->
                showGifts = false
                onGiftSelected(gift)
            },
            onOpenStore = {
                showGifts = false
                onOpenStore()
            },
            isLive = true,
        )
    }
    customImageUri?.let { uri ->
        AlertDialog(
            onDismissRequest = { customImageUri = null },
            title = { Text(localizedUiText("Custom gift")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    coil.compose.AsyncImage(model = uri, contentDescription = localizedUiText("Selected custom gift image"), modifier = Modifier.height(96.dp))
                    // Non-digit characters are removed as they are typed. For example, "1a2"
                    // becomes "12".
                    OutlinedTextField(
                        value = customSp,
                        onValueChange = { value -> customSp = value.filter(Char::isDigit) },
                        label = { Text(localizedUiText("Custom gift Sp amount")) },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(enabled = !sendingMemeGift.value, onClick = {
                    val gift = SpringGift("meme", "Custom gift", "", customSp.toIntOrNull() ?: 0, customImageUri = uri.toString())
                    scope.launch {
                        // The gift carried customSp.toIntOrNull() ?: 0. An empty field, or a digit
                        // string beyond Int range such as 9999999999, therefore sends 0 Sp. The
                        // dialog closes and the amount resets only after sendMemeGift returns.
                        sendMemeGift(onGiftSuspend, gift, sendingMemeGift)
                        customImageUri = null
                        customSp = ""
                    }
                }) { Text(localizedUiText("Send")) }
            },
            dismissButton = { TextButton(onClick = { customImageUri = null }) { Text(localizedUiText("Cancel")) } },
        )
    }
    if (showMembers) {
        AlertDialog(
            onDismissRequest = { showMembers = false },
            title = { Text(localizedUiText("Listeners")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the host and managers see the freeze toggle. A check mark is added when
                    // chat is frozen.
                    if (isHost || isManager) {
                        TextButton(onClick = onToggleFreeze) {
                            Text(if (room.isFrozen) "${localizedUiText("Chat frozen")} ✓" else localizedUiText("Chat frozen"))
                        }
                    }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Rows are keyed by member id, so ids must be unique within the list;
                        // LazyColumn rejects duplicate keys.
                        items(members, key = { it.id }) { member ->
                            LiveMemberRow(member, isHost, isManager, room.djId, profile.id, onOpenProfile, onChangeRole, onKickUser)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showMembers = false }) { Text(localizedUiText("Close")) } },
        )
    }
    // The dialog shows the same summary rows as the recap. Confirming hides the dialog first, then
    // calls onEndLive.
    if (showEndConfirm) {
        AlertDialog(
            onDismissRequest = { showEndConfirm = false },
            title = { Text(localizedUiText("End this Live?")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(localizedUiText("LIVE SUMMARY"), fontWeight = FontWeight.Bold)
                    LiveSummaryRows(room)
                }
            },
            confirmButton = {
                Button(onClick = {
                    showEndConfirm = false
                    onEndLive()
                }) { Text(localizedUiText("End Live")) }
            },
            dismissButton = { TextButton(onClick = { showEndConfirm = false }) { Text(localizedUiText("Keep Live")) } },
        )
    }
    // Dismissing outside the dialog leaves the timer as it is. The Cancel button calls
    // onSetSleepTimer(null), which turns the timer off.
    if (showSleepTimer) {
        AlertDialog(
            onDismissRequest = { showSleepTimer = false },
            title = { Text(localizedUiText("Sleep Timer")) },
            text = {
                Column {
                    // Only these four presets are offered. The one equal to the active timer is
                    // shown in bold.
                    listOf(15, 30, 60, 120).forEach { minutes ->
                        TextButton(onClick = {
                            showSleepTimer = false
                            onSetSleepTimer(minutes)
                        }) { Text("$minutes min", fontWeight = if (activeLiveSleepMinutes == minutes) FontWeight.Bold else FontWeight.Normal) }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showSleepTimer = false
                    onSetSleepTimer(null)
                }) { Text(localizedUiText("Cancel")) }
            },
        )
    }
}

/**
 * Any member's name opens their profile. Role and removal buttons depend on who is looking.
 */
@Composable
private fun LiveMemberRow(
    member: ApiLiveMemberResponse,
    isHost: Boolean,
    isManager: Boolean,
    hostId: String,
    myId: String,
    onOpenProfile: (String) -> Unit,
    onChangeRole: (String, String) -> Unit,
    onKickUser: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${member.nickname} (${member.role})",
            modifier = Modifier.weight(1f).clickable { onOpenProfile(member.id) },
        )
        // Neither the host's row nor the viewer's own row ever gets action buttons.
        if (member.id != hostId && member.id != myId) {
            if (isHost) {
                // Only the host changes roles. A manager drops to "listener", and any other role,
                // even an unexpected one, becomes "manager".
                TextButton(onClick = { onChangeRole(member.id, if (member.role == "manager") "listener" else "manager") }) {
                    Text(localizedUiText(if (member.role == "manager") "Revoke" else "Make MJ"))
                }
            }
            // A manager may remove listeners but not other managers.
            if (isHost || (isManager && member.role != "manager")) {
                // The spacer is added only when a Remove button follows, so it separates that
                // button from the one before.
                Spacer(Modifier.width(4.dp))
                TextButton(onClick = { onKickUser(member.id) }) { Text(localizedUiText("Remove listener"), color = SpringLiveRed) }
            }
        }
    }
}
