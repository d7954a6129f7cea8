/*
 * Runs Sign in with Google through Credential Manager and reduces every outcome to a
 * GoogleCredentialResult. signIn builds a request from the server client id and shows the system
 * account picker over the given activity. It then parses the returned credential as a Google ID
 * token and accepts it only for a gmail.com address with a non-blank token.
 */
package com.selbelia.spring.data

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException
import kotlin.text.substringAfterLast

class GoogleCredentialManager(private val serverClientId: String) {
    suspend fun signIn(activity: Activity): GoogleCredentialResult {
        // A blank client id returns before any request is built or UI is shown.
        if (serverClientId.isBlank()) return GoogleCredentialResult.MissingConfiguration

        val signInOption = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest(listOf<CredentialOption>(signInOption))
        val credentialManager = CredentialManager.create(activity)
        Log.i(TAG, "Credential Manager request started")

        // A cancelled picker and a missing account both become Failed with a user-facing message,
        // not Cancelled.
        val credential = try {
            credentialManager.getCredential(activity, request).credential
        } catch (cancelled: GetCredentialCancellationException) {
            Log.w(TAG, "Credential Manager returned cancellation: ${cancelled::class.simpleName}: ${cancelled.message}")
            return GoogleCredentialResult.Failed(
                "Google sign-in did not complete: ${cancelled.message ?: "the sign-in window returned no credential"}"
            )
        } catch (_: NoCredentialException) {
            Log.w(TAG, "Credential Manager found no eligible account")
            return GoogleCredentialResult.Failed(
                "No eligible Google account is available on this device. Add a Google account, then try again."
            )
        } catch (cancellation: CancellationException) {
            // Coroutine cancellation is rethrown so the calling scope stops instead of reporting a
            // sign-in failure.
            throw cancellation
        } catch (exception: Exception) {
            // Any other error is logged, and its message, or a default, is returned to the caller.
            Log.e(TAG, "Credential Manager failed: ${exception::class.simpleName}: ${exception.message}")
            return GoogleCredentialResult.Failed(exception.message ?: "Google sign-in failed")
        }

        val googleCredential = try {
            GoogleIdTokenCredential.createFrom(credential.data)
        } catch (exception: Exception) {
            return GoogleCredentialResult.Failed(exception.message ?: "Google credential unavailable")
        }
        val email = googleCredential.id
        // Only Gmail accounts are accepted.
        if (email.substringAfterLast('@', "").lowercase() != "gmail.com") {
            return GoogleCredentialResult.GmailRequired
        }
        val idToken = googleCredential.idToken
        // Even after parsing succeeds, a blank token is still a failure.
        if (idToken.isBlank()) return GoogleCredentialResult.Failed("Google ID token unavailable")
        return GoogleCredentialResult.Success(idToken = idToken, email = email)
    }

    companion object {
        private const val TAG = "SpringGoogleAuth"
    }
}
