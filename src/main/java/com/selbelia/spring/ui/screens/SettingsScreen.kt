/*
 * The settings destination: language, push and alarm preferences, the live playback engine,
 * blocked users, the admin's home announcements, and sign in with e-mail or sign out.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selbelia.spring.model.AlarmSettings
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.viewmodel.SpringViewModel

@Composable
fun SettingsScreen(
    model: SpringViewModel,
    onBack: () -> Unit,
    onOpenLegacyLogin: () -> Unit,
    authMode: AuthMode,
    switchingProfile: Boolean,
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    var showAnnouncements by rememberSaveable { mutableStateOf(false) }
    val alarm = state.alarmSettings
    val playback = state.playbackSettings
    // Each alarm row flips one flag of the current settings and saves the whole set.
    val alarmRows: List<Pair<String, Pair<Boolean, (Boolean) -> AlarmSettings>>> = listOf(
        "Live DJ Alerts" to (alarm.livePushEnabled to { v -> alarm.copy(livePushEnabled = v) }),
        "New Fan Alerts" to (alarm.newFanAlert to { v -> alarm.copy(newFanAlert = v) }),
        "Likes & Gifts" to (alarm.likeAlert to { v -> alarm.copy(likeAlert = v) }),
        "Cast Reply Alerts" to (alarm.castReplyAlert to { v -> alarm.copy(castReplyAlert = v) }),
        "Talk Reply Alerts" to (alarm.talkReplyAlert to { v -> alarm.copy(talkReplyAlert = v) }),
        "Fan Board Alerts" to (alarm.fanBoardAlert to { v -> alarm.copy(fanBoardAlert = v) }),
        "Marketing Updates" to (alarm.marketingAlert to { v -> alarm.copy(marketingAlert = v) }),
        "Do Not Disturb" to (alarm.doNotDisturb to { v -> alarm.copy(doNotDisturb = v) }),
    )
    val blockedUsers = state.users.filter { it.isBlocked }
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding()) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizedUiText("Back")) }
                Text(localizedUiText("Settings"), style = MaterialTheme.typography.titleLarge)
            }
            if (switchingProfile) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        item { SettingsHeader("Language") }
        items(AppLanguage.entries.size) { index ->
            val language = AppLanguage.entries[index]
            ListItem(
                headlineContent = { Text(localizedUiText(if (language == AppLanguage.ENGLISH) "English" else "Bahasa Indonesia")) },
                trailingContent = { RadioButton(selected = state.language == language, onClick = { model.setLanguage(language) }) },
                modifier = Modifier.clickable { model.setLanguage(language) },
            )
        }
        item { SettingsHeader("Push & Alarm Preferences") }
        items(alarmRows.size) { index ->
            val (title, value) = alarmRows[index]
            val (checked, changed) = value
            SettingsSwitch(title, checked) { model.updateAlarmSettings(changed(it)) }
        }
        item { SettingsHeader("Live Playback Engine") }
        item { SettingsSwitch("Cached HLS Streaming", playback.hlsEnabled) { model.updatePlaybackSettings(playback.copy(hlsEnabled = it)) } }
        item { SettingsSwitch("Use ExoPlayer", playback.exoPlayerEnabled) { model.updatePlaybackSettings(playback.copy(exoPlayerEnabled = it)) } }
        item { SettingsHeader("Blocked Users") }
        if (blockedUsers.isEmpty()) item { Text(localizedUiText("No blocked users."), modifier = Modifier.padding(horizontal = 16.dp)) }
        items(blockedUsers.size) { index ->
            val user = blockedUsers[index]
            ListItem(
                headlineContent = { Text(user.nickname) },
                trailingContent = { TextButton(onClick = { model.toggleBlockUser(user.id) }) { Text(localizedUiText("Unblock")) } },
            )
        }
        if (state.isAdmin) {
            item {
                OutlinedButton(onClick = { showAnnouncements = true }, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(localizedUiText("Manage Home announcements"))
                }
            }
        }
        item {
            // Signed in, the account can sign out; otherwise the e-mail sign-in opens.
            if (authMode == AuthMode.AUTHENTICATED) {
                Button(onClick = { model.signOut(); onBack() }, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text(localizedUiText("Sign Out")) }
            } else {
                Button(onClick = onOpenLegacyLogin, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text(localizedUiText("Open Sign In")) }
            }
        }
    }
    if (showAnnouncements) {
        HomeAnnouncementsDialog(model, state.adminAnnouncements, onDismiss = { showAnnouncements = false })
    }
}

@Composable
private fun SettingsHeader(title: String) {
    Text(localizedUiText(title), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp))
}

@Composable
private fun SettingsSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(localizedUiText(title)) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
        modifier = Modifier.clickable { onChange(!checked) },
    )
}
