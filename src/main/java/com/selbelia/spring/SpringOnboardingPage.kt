/*
 * The onboarding page: sign in (Google or e-mail), discover DJs by name, pick several and follow
 * them at once, or skip. Tapping a DJ's card opens their Live when they are on air, otherwise their
 * profile.
 */
package com.selbelia.spring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.UserProfile
import com.selbelia.spring.ui.components.localizedResource
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.screens.ComposableSingletonsSplashAndAuthScreens
import com.selbelia.spring.ui.screens.OnboardingProfileItemContent
import com.selbelia.spring.viewmodel.SpringViewModel

/**
 * Selections live only in selectedIds until Done, which passes them to bulkFollowOnboarding and
 * then calls onLoginSuccess; skip, DJ taps and sign-in buttons just call the supplied callbacks.
 */
@Composable
fun SpringOnboardingPage(
    model: SpringViewModel,
    users: List<UserProfile>,
    onNavigateToProfile: (String) -> Unit,
    onSkipSuccess: () -> Unit,
    onLoginStarted: (AuthMode) -> Unit,
    onLoginSuccess: () -> Unit,
    onLoginSuccessWithLiveTarget: (String) -> Unit,
    onGoogleSignIn: (onAuthenticated: () -> Unit) -> Unit,
    onEmailLogin: () -> Unit,
    switchingProfile: Boolean,
) {
    // Collected with the lifecycle, so every uiState change (login, search results, loading flags)
    // recomposes the page.
    val state by model.uiState.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    // A snapshot list, so adding or removing an id recomposes the chips and the Done button; it is
    // held by remember, so it is lost when the page leaves composition.
    val selectedIds = remember { mutableStateListOf<String>() }
    // Known users first, then search results, without the signed-in user.
    val djs = (users + state.searchResults).distinctBy { it.id }.filter { it.id != state.myProfile.id }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(localizedUiText("Followed DJs"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // DJs are found and followed once signed in; the page stays open through either sign-in.
        if (!state.isLoggedIn) {
            // The callback handed to onGoogleSignIn reports AuthMode.AUTHENTICATED once sign-in
            // succeeds; the button stays disabled while a Google sign-in is loading, so a second
            // tap cannot start another.
            Button(onClick = { onGoogleSignIn { onLoginStarted(AuthMode.AUTHENTICATED) } }, enabled = !state.isGoogleSignInLoading, modifier = Modifier.fillMaxWidth()) {
                Text(localizedUiText("Continue with Google"))
            }
            OutlinedButton(onClick = onEmailLogin, modifier = Modifier.fillMaxWidth()) { Text(localizedResource(R.string.action_login_email)) }
        }
        // Each keystroke updates the field and runs searchUsers; the results return through
        // state.searchResults and are merged into djs.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; model.searchUsers(it) },
            label = { Text(localizedUiText("Search DJs, #tags, Casts, Talks...")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // weight(1f) gives the list the space left between the search field and the bottom row.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(djs.size) { index ->
                val dj = djs[index]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        OnboardingProfileItemContent(djs, index) { account ->
                            val liveId = account.activeLiveId
                            // The Live opens only when both hold: a DJ with isLiveNow true but a
                            // null activeLiveId goes to the profile instead.
                            if (account.isLiveNow && liveId != null) onLoginSuccessWithLiveTarget(liveId) else onNavigateToProfile(account.id)
                        }
                    }
                    val selected = dj.id in selectedIds
                    // Already followed DJs show as selected but disabled, labelled Following, so
                    // they never enter selectedIds; the check icon appears only for local
                    // selections.
                    FilterChip(
                        selected = selected || dj.isFollowing,
                        enabled = !dj.isFollowing,
                        onClick = {
                            if (selected) {
                                // A second tap on a selected chip deselects it.
                                selectedIds.remove(dj.id)
                            } else {
                                selectedIds.add(dj.id)
                                // bulkFollowOnboarding follows users of the main list, so a DJ found by
                                // search is loaded into it first.
                                if (state.users.none { it.id == dj.id }) model.loadPublicProfile(dj.id)
                            }
                        },
                        label = { Text(localizedUiText(if (dj.isFollowing) "Following" else "Follow")) },
                        leadingIcon = if (selected) ComposableSingletonsSplashAndAuthScreens.checkIcon else null,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onSkipSuccess, content = ComposableSingletonsSplashAndAuthScreens.skipButtonLabel)
            // Done needs at least one selected DJ and no profile switch in progress; the follow
            // request is issued before onLoginSuccess runs.
            Button(
                onClick = {
                    model.bulkFollowOnboarding(selectedIds.toList())
                    onLoginSuccess()
                },
                enabled = selectedIds.isNotEmpty() && !switchingProfile,
            ) {
                Text(localizedUiText("Done"))
            }
        }
    }
}
