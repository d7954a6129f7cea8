/*
 * Outcomes of a Google sign-in attempt: Success holds the ID token and email, and Failed holds a
 * displayable message.
 */
package com.selbelia.spring.data

sealed interface GoogleCredentialResult {
    data class Success(val idToken: String, val email: String) : GoogleCredentialResult
    data class Failed(val message: String) : GoogleCredentialResult
    data object GmailRequired : GoogleCredentialResult
    data object Cancelled : GoogleCredentialResult
    data object MissingConfiguration : GoogleCredentialResult
}
