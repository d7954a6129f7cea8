/*
 * Checks data-layer rules with fixed inputs. The rules covered are: when a 401 may lead to a
 * session refresh, which URLs get the bearer header, how an error body becomes a message, which
 * update manifests pass, and how a single-flight refresh forgets a finished run. One case starts
 * the live listener playback service to see what it does with no credentials.
 */
package com.selbelia.spring.data

import com.selbelia.spring.model.LiveMediaProvider
import com.selbelia.spring.stubs.keystore.StandInAndroidKeyStore
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {
    @Test
    fun unauthorizedRefreshIsOfferedOnceAndNeverForTheRefreshCall() {
        // A refresh is offered only for a 401 on a path other than /v1/auth/refresh, with the
        // third argument false and the fourth true. Flipping either flag refuses it.
        assertTrue(shouldAttemptUnauthorizedRefresh(401, "/v1/users/me", false, true))
        assertFalse(shouldAttemptUnauthorizedRefresh(401, "/v1/auth/refresh", false, true))
        assertFalse(shouldAttemptUnauthorizedRefresh(401, "/v1/users/me", true, true))
        assertFalse(shouldAttemptUnauthorizedRefresh(401, "/v1/users/me", false, false))
    }

    @Test
    fun bearerTokenGoesOnlyToTheApiOrigin() {
        val base = "http://127.0.0.1:8080/"
        // The header needs the same scheme, host and port as the base. Port 9090 or https gives
        // null, and so does a blank token.
        assertEquals("Bearer t", apiAuthorizationHeader("t", base, "http://127.0.0.1:8080/v1/users/me"))
        assertNull(apiAuthorizationHeader("t", base, "http://127.0.0.1:9090/v1/users/me"))
        assertNull(apiAuthorizationHeader("t", base, "https://127.0.0.1:8080/v1/users/me"))
        assertNull(apiAuthorizationHeader(" ", base, "http://127.0.0.1:8080/v1/users/me"))
    }

    @Test
    fun errorEnvelopeMessageLosesTheConflictPrefixOnlyForConflicts() {
        // The "conflict: " prefix is removed only when the code is conflict. Text that is not JSON
        // yields null instead of throwing.
        assertEquals("taken", parseApiErrorMessage("""{"error":{"code":"conflict","message":"conflict: taken"}}"""))
        assertEquals("conflict: x", parseApiErrorMessage("""{"error":{"code":"bad_request","message":"conflict: x"}}"""))
        assertNull(parseApiErrorMessage("not json"))
    }

    @Test
    fun updateManifestIsAcceptedOnlyForTheOfficialApk() {
        // A valid manifest has versionCode 2, an https URL on the expected host and a 64-character
        // lowercase hash. Each copy below changes one field and must throw IOException.
        val manifest = ApiAppUpdateManifest(2, "1.1", "https://app-backend.example/downloads/spring-android.apk", "a".repeat(64))
        assertEquals(manifest.apkUrl, validateAppUpdateManifest(manifest).apkUrl)
        listOf(
            manifest.copy(apkUrl = "https://evil.example/downloads/spring-android.apk"),
            manifest.copy(apkUrl = "http://app-backend.example/downloads/spring-android.apk"),
            manifest.copy(sha256 = "A".repeat(64)),
            manifest.copy(versionCode = 0),
        ).forEach { bad ->
            assertTrue(runCatching { validateAppUpdateManifest(bad) }.exceptionOrNull() is IOException)
        }
    }

    @Test
    fun aListenerStartWithoutCredentialsEntersTheForegroundBeforeItStops() {
        StandInAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        LiveListenerPlaybackService.start(app, "room-1", "session-1", "Radio", "Bea", LiveMediaProvider.REALTIMEKIT, null, null, true)
        // Builds the service from the intent that start() queued, then runs create and one start
        // command.
        val service = Robolectric.buildService(LiveListenerPlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // With null credentials the service still posts a foreground notification before it stops
        // itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aFinishedRefreshFlightIsForgottenAndItsFailureReachesTheCaller() = runBlocking {
        val flight = SessionRefreshSingleFlight<String>()
        // The block's failure reaches the caller, and the same key then runs a new block instead
        // of replaying the failure.
        assertTrue(runCatching { flight.run("r1") { throw IOException("rejected") } }.exceptionOrNull() is IOException)
        assertEquals("new", flight.run("r1") { "new" })
    }
}
