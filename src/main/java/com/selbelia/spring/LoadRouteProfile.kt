/*
 * A suspending block that loads profile data for the route's user and chooses what to fetch by
 * comparing that id with the own profile id in the UI state.
 */
package com.selbelia.spring

import androidx.compose.runtime.State

import com.selbelia.spring.navigation.ProfileRoute
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel

import kotlinx.coroutines.CoroutineScope

internal class LoadRouteProfile(
    private val route: ProfileRoute,
    private val viewModel: SpringViewModel,
    private val state: State<SpringUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Another user's profile loads the public profile; the own profile loads voice data instead.
        if (route.userId != state.value.myProfile.id) {
            viewModel.loadPublicProfile(route.userId)
        } else {
            viewModel.loadVoiceCharacterVotes(route.userId)
            viewModel.loadVoiceProfilePlayback(route.userId)
        }
    }
}
