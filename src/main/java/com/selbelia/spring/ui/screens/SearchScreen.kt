/*
 * The search destination: one query field that searches users on the backend and filters the live
 * rooms, casts and talks already in the state. The room keywords are offered as trending
 * keywords while the field is empty.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.viewmodel.SpringViewModel

@Composable
fun SearchScreen(
    model: SpringViewModel,
    onNavigateToProfile: (String) -> Unit,
    onNavigateToRoom: (String) -> Unit,
    onNavigateToCast: (String) -> Unit,
    onNavigateToTalk: (String) -> Unit,
    navController: NavHostController,
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf("") }
    // The query the user results belong to, so "more" pages continue the same search.
    var searchedQuery by rememberSaveable { mutableStateOf("") }
    val search: (String) -> Unit = { text ->
        query = text
        searchedQuery = text.trim()
        if (searchedQuery.isNotEmpty()) model.searchUsers(searchedQuery)
    }
    val needle = searchedQuery.lowercase()
    val rooms = if (needle.isEmpty()) emptyList() else state.liveRooms.filter { "${it.title} ${it.djName} ${it.keyword} ${it.tags.joinToString(" ")}".lowercase().contains(needle.removePrefix("#")) }
    val casts = if (needle.isEmpty()) emptyList() else state.casts.filter { "${it.title} ${it.djName} ${it.tags.joinToString(" ")}".lowercase().contains(needle.removePrefix("#")) }
    val talks = if (needle.isEmpty()) emptyList() else state.talks.filter { "${it.title.orEmpty()} ${it.text} ${it.authorName}".lowercase().contains(needle) }
    val users = if (needle.isEmpty()) emptyList() else state.searchResults
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizedUiText("Back"))
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text(localizedUiText("Search DJs, #tags, Casts, Talks...")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search(query) }),
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { search(query) }) { Text(localizedUiText("Search")) }
            }
        }
        if (needle.isEmpty()) {
            val keywords = state.liveRooms.map { it.keyword }.filter { it.isNotBlank() }.distinct()
            if (keywords.isNotEmpty()) {
                item { Text(localizedUiText("Trending Keywords"), style = MaterialTheme.typography.titleSmall) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        keywords.forEach { keyword -> AssistChip(onClick = { search("#$keyword") }, label = { Text("#$keyword") }) }
                    }
                }
            }
        }
        // A search in flight shows a bar above the earlier results.
        if (state.isDiscoveryLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        items(users.size, contentType = SearchUserContentType(SearchUserDefaultContentType, users)) {
            SearchUserRowContent(users, { room -> onNavigateToRoom(room.id) }, { profile -> onNavigateToProfile(profile.id) })(this, it)
        }
        if (users.isNotEmpty() && state.searchNextCursor != null) {
            item { TextButton(onClick = { model.loadMoreSearchUsers(searchedQuery) }) { Text(localizedUiText("Load more")) } }
        }
        items(rooms.size, key = SearchRoomKey({ "room_" + it.id }, rooms), contentType = { SearchRoomDefaultContentType(rooms[it]) }) {
            SearchRoomRowContent(rooms, { room -> onNavigateToRoom(room.id) }, state)(this, it)
        }
        items(casts.size) { index ->
            CastFeedCard(casts[index], onNavigateToCast)
        }
        items(talks.size) { TalkItemContent(talks, { talk -> onNavigateToTalk(talk.id) })(this, it) }
    }
}
