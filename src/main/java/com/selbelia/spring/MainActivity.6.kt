/*
 * Private Compose helpers for the app's navigation destinations. The Google sign-in and onboarding
 * routes read the current SpringUiState from a State holder and pop the back stack once their flow
 * succeeds. Small adapters forward a LiveRoom's id to the view model or to a selection callback.
 * The update dialog and startApkDownload let the user open the manifest's APK URL in another app,
 * with a snackbar shown if none can handle it.
 */
package com.selbelia.spring

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selbelia.spring.data.ApiAppUpdateManifest
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.ui.components.localizedResource
import com.selbelia.spring.ui.screens.GoogleSignInScreen
import com.selbelia.spring.ui.screens.OnboardingScreen
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun AnimatedContentScope.googleSignInRoute(
    controller: NavHostController,
    onSignIn: (onSuccess: () -> Unit) -> Unit,
    state: State<SpringUiState>,
    entry: NavBackStackEntry
) {
    // Reading the loading flag during composition makes the screen recompose whenever it changes.
    val googleSignInLoading = uiStateOf(state).isGoogleSignInLoading
    // onSignIn gets a success callback, and the route pops itself only when that callback is
    // invoked.
    GoogleSignInScreen(
        isLoading = googleSignInLoading,
        onBack = { controller.popBackStack() },
        onRequestGoogleSignIn = {
            onSignIn { controller.popBackStack() }
        }
    )
}

@Composable
private fun AnimatedContentScope.onboardingRoute(
    model: SpringViewModel,
    controller: NavHostController,
    onSignIn: (String?) -> Unit,
    state: State<SpringUiState>,
    entry: NavBackStackEntry
) {
    val users = uiStateOf(state).users
    // Each success path records the auth mode before popping. onLoginStarted hands the mode it
    // receives straight to the view model.
    OnboardingScreen(
        users = users,
        onSkipSuccess = { model.dismissIntroAfterLogin(AuthMode.SKIPPED); controller.popBackStack() },
        onLoginStarted = model::dismissIntroAfterLogin,
        onLoginSuccess = {
            model.dismissIntroAfterLogin(AuthMode.AUTHENTICATED)
            controller.popBackStack()
        },
        onLoginSuccessWithLiveTarget = { targetLiveId ->
            model.dismissIntroAfterLogin(AuthMode.AUTHENTICATED)
            controller.popBackStack()
            onSignIn(targetLiveId)
        }
    )
}
private fun closeLiveRoomListener(model: SpringViewModel, room: LiveRoom) {
    model.closeListenerLiveRoom(room.id)
}
private fun notifyRoomSelected(onSelect: (String?) -> Unit, room: LiveRoom) {
    onSelect(room.id)
}
private fun startApkDownload(
    activity: Activity?,
    manifest: ApiAppUpdateManifest,
    scope: CoroutineScope,
    state: SnackbarHostState,
    message: String
) {
    // A null activity makes this a silent no-op with no snackbar.
    try {
        activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(manifest.apkUrl)))
    } catch (_: ActivityNotFoundException) {
        // showSnackbar suspends, so it needs a coroutine launched in the caller's scope.
        scope.launch {
            state.showSnackbar(message)
        }
    }
}
@Composable
private fun AppUpdateDialog(
    manifest: ApiAppUpdateManifest,
    onVersionSelected: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // The Close button sits in the confirm slot and calls onDismiss. The OK button sits in the
    // dismiss slot and reports the manifest's versionCode.
    AlertDialog(
        // The dialog can only be closed through its buttons.
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(localizedResource(R.string.all_close))
            }
        },
        dismissButton = {
            TextButton(onClick = { onVersionSelected(manifest.versionCode) }) {
                Text(localizedResource(R.string.all_ok))
            }
        },
        title = {
            Text(
                localizedResource(R.string.update_available_title, manifest.versionName),
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(localizedResource(R.string.update_available_message))
        }
    )
}
private fun navEntryOf(state: State<NavBackStackEntry?>) = state.value

/**
 * When called from a composable, this read subscribes it to later state changes.
 */
private fun uiStateOf(state: State<SpringUiState>) = state.value
