// Stand-in for the Google sign-in service behind Credential Manager: answers a Sign in with Google request with an ID token for the device's Google account.
package com.selbelia.spring.stubs.google

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Google account signed in on this device: an e-mail address and a display name. Null means the
 * device has no Google account. Read from `-Dspring.google.account=address[:name]` at start; tests set it.
 */
data class StandInGoogleAccount(val email: String, val name: String)

/**
 * Found by Credential Manager through the `androidx.credentials.CREDENTIAL_PROVIDER_KEY` meta-data of
 * [StandInGoogleSignInService] in the manifest, as a sign-in provider on the device is.
 */
class StandInGoogleCredentialProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val account = deviceAccount
        executor.execute {
            if (option == null || account == null) {
                callback.onError(NoCredentialException("No Google account on this device"))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(account.email)
                    .setDisplayName(account.name)
                    .setIdToken(idToken(account, option.serverClientId, option.nonce))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        @Volatile
        var deviceAccount: StandInGoogleAccount? = System.getProperty("spring.google.account")?.let {
            StandInGoogleAccount(it.substringBefore(':'), it.substringAfter(':', it.substringBefore('@')))
        }

        /** An unsigned JWT-shaped token: base64url header, claims (sub, email, name, aud ...) and an empty signature. */
        private fun idToken(account: StandInGoogleAccount, audience: String, nonce: String?): String {
            val now = System.currentTimeMillis() / 1000
            val claims = buildJsonObject {
                put("iss", "https://accounts.google.com")
                put("aud", audience)
                put("sub", UUID.nameUUIDFromBytes(account.email.lowercase().toByteArray()).toString())
                put("email", account.email)
                put("email_verified", true)
                put("name", account.name)
                put("iat", now)
                put("exp", now + 3600)
                if (nonce != null) put("nonce", nonce)
            }
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
            return "$header.${encoder.encodeToString(claims.toString().toByteArray())}."
        }
    }
}

/** Holds the provider's meta-data in the manifest; it is never bound. */
class StandInGoogleSignInService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
