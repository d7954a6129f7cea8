/*
 * Runs Sign in with Google over the given activity through the app's GoogleCredentialManager and
 * hands whatever it returns to the view model, which logs in with the backend on success.
 */
package com.selbelia.spring

import android.app.Activity
import com.selbelia.spring.data.GoogleCredentialManager
import com.selbelia.spring.viewmodel.SpringViewModel

suspend fun launchGoogleSignIn(activity: Activity, viewModel: SpringViewModel, onAuthenticated: (() -> Unit)?) {
    val result = GoogleCredentialManager(BuildConfig.GOOGLE_SERVER_CLIENT_ID).signIn(activity)
    viewModel.loginWithGoogle(result, onAuthenticated)
}
