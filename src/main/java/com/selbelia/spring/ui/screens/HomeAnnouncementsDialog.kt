/*
 * The admin's home announcements: the list with its published or draft state, and an editor that
 * creates a new announcement or saves an edited one in English and Bahasa. Deleting asks first.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelia.spring.data.ApiHomeAnnouncementRequest
import com.selbelia.spring.data.ApiHomeAnnouncementResponse
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.viewmodel.SpringViewModel

@Composable
fun HomeAnnouncementsDialog(
    model: SpringViewModel,
    announcements: List<ApiHomeAnnouncementResponse>,
    onDismiss: () -> Unit,
) {
    LaunchedEffect(Unit) { model.refreshAdminAnnouncements() }
    // editing holds the announcement being edited; creating opens an empty editor.
    var editing by remember { mutableStateOf<ApiHomeAnnouncementResponse?>(null) }
    var creating by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<ApiHomeAnnouncementResponse?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(localizedUiText("Home announcements")) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                if (announcements.isEmpty()) item { Text(localizedUiText("No announcements yet.")) }
                items(announcements.size) { index ->
                    val announcement = announcements[index]
                    ListItem(
                        headlineContent = { Text(announcement.titleEn) },
                        supportingContent = { Text(localizedUiText(if (announcement.isPublished) "Published" else "Draft")) },
                        trailingContent = {
                            Row {
                                TextButton(onClick = { editing = announcement }) { Text(localizedUiText("Edit")) }
                                TextButton(onClick = { deleting = announcement }) { Text(localizedUiText("Delete")) }
                            }
                        },
                    )
                }
                item { TextButton(onClick = { creating = true }) { Text(localizedUiText("Create announcement")) } }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(localizedUiText("Done")) } },
    )
    if (creating || editing != null) {
        AnnouncementEditor(
            existing = editing,
            onDismiss = { creating = false; editing = null },
            onSave = { request ->
                model.saveAnnouncement(editing?.id, request)
                creating = false
                editing = null
            },
        )
    }
    deleting?.let { announcement ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(localizedUiText("Delete announcement?")) },
            text = { Text(announcement.titleEn) },
            confirmButton = {
                TextButton(onClick = { model.deleteAnnouncement(announcement.id); deleting = null }) { Text(localizedUiText("Delete")) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(localizedUiText("Cancel")) } },
        )
    }
}

@Composable
private fun AnnouncementEditor(
    existing: ApiHomeAnnouncementResponse?,
    onDismiss: () -> Unit,
    onSave: (ApiHomeAnnouncementRequest) -> Unit,
) {
    var eyebrowEn by remember { mutableStateOf(existing?.eyebrowEn.orEmpty()) }
    var eyebrowId by remember { mutableStateOf(existing?.eyebrowId.orEmpty()) }
    var titleEn by remember { mutableStateOf(existing?.titleEn.orEmpty()) }
    var titleId by remember { mutableStateOf(existing?.titleId.orEmpty()) }
    var bodyEn by remember { mutableStateOf(existing?.bodyEn.orEmpty()) }
    var bodyId by remember { mutableStateOf(existing?.bodyId.orEmpty()) }
    var published by remember { mutableStateOf(existing?.isPublished ?: true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(localizedUiText(if (existing == null) "Create announcement" else "Edit")) },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                item {
                    Column {
                        OutlinedTextField(eyebrowEn, { eyebrowEn = it }, label = { Text(localizedUiText("Eyebrow (English)")) }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(eyebrowId, { eyebrowId = it }, label = { Text(localizedUiText("Eyebrow (Bahasa)")) }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(titleEn, { titleEn = it }, label = { Text(localizedUiText("Title (English)")) }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(titleId, { titleId = it }, label = { Text(localizedUiText("Title (Bahasa)")) }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(bodyEn, { bodyEn = it }, label = { Text(localizedUiText("Message (English)")) }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(bodyId, { bodyId = it }, label = { Text(localizedUiText("Message (Bahasa)")) }, modifier = Modifier.fillMaxWidth())
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(localizedUiText("Published"), modifier = Modifier.weight(1f))
                            Switch(checked = published, onCheckedChange = { published = it })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = titleEn.isNotBlank(),
                onClick = {
                    onSave(
                        ApiHomeAnnouncementRequest(
                            eyebrowEn = eyebrowEn.trim(),
                            eyebrowId = eyebrowId.trim(),
                            titleEn = titleEn.trim(),
                            titleId = titleId.trim(),
                            bodyEn = bodyEn.trim(),
                            bodyId = bodyId.trim(),
                            coverKey = existing?.coverKey ?: CoverArtKey.BANNER_LIVE.name,
                            linkUrl = existing?.linkUrl,
                            startsAt = existing?.startsAt,
                            endsAt = existing?.endsAt,
                            isPublished = published,
                        )
                    )
                },
            ) { Text(localizedUiText("Save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(localizedUiText("Cancel")) } },
    )
}
