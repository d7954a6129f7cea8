package com.selbelia.spring.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.selbelia.spring.MainActivity
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.stubs.backend.SpringStandInBackend
import com.selbelia.spring.stubs.keystore.StandInAndroidKeyStore
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Signed-in view models against the stand-in backend on loopback, and a screen host. */
internal object ScreenJobs {
    private const val PASSWORD = "password123"

    init {
        com.selbelia.spring.TestBackend.start()
    }

    fun app(): Application = ApplicationProvider.getApplicationContext()

    fun signUp(nickname: String): SpringViewModel {
        val vm = SpringViewModel(app())
        vm.registerBackend("${nickname.lowercase()}-${UUID.randomUUID()}@example.com", PASSWORD, nickname, null)
        // The wallet balance comes with the first sync, which replaces the feeds: waiting for it
        // keeps that sync from dropping what the test creates next.
        await(vm) { it.isLoggedIn && it.myProfile.nickname == nickname && it.spBalance > 0 }
        return vm
    }

    /** Signs the user out so the next one can sign in on the same device. */
    fun leave(vm: SpringViewModel) {
        vm.signOut()
        await(vm) { !it.isLoggedIn && !it.requiresGoogleReauthentication }
        // A request of this user still under way meets the revoked session and asks the device
        // for Google sign-in, which would refuse the next user's registration: once the requests
        // have settled, signing out again clears that, and the view model is stopped.
        val settled = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < settled) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        if (vm.uiState.value.requiresGoogleReauthentication) {
            vm.signOut()
            await(vm) { !it.requiresGoogleReauthentication }
        }
        vm.viewModelScope.cancel()
    }

    /** A user of the app, with the username chosen so that its dialog stays away. */
    fun appUser(nickname: String) = ScreensBackend.register(nickname).also {
        ScreensBackend.call("PUT", "v1/users/me/username", """{"username":"u${UUID.randomUUID().toString().take(8)}"}""", it.token)
    }

    /**
     * Starts MainActivity with the user signed in on this device beforehand, so the app starts with the
     * saved session, and waits for home once the app's own view model has signed the user in again.
     */
    fun launchMainActivity(user: StandInUser): MainActivity {
        SpringViewModel(app()).apply {
            signIn(user)
            dismissIntroAfterLogin(AuthMode.AUTHENTICATED)
            awaitState { it.authMode == AuthMode.AUTHENTICATED }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[SpringViewModel::class.java]
        // A view model of an earlier test may still store its own user's session, and the sync that
        // follows a sign-in empties the live list first: the app's own sign-in settles both.
        var signedIn = false
        model.loginBackend(user.identifier, "password1", { signedIn = true })
        val deadline = System.currentTimeMillis() + 20_000
        while (!signedIn || model.uiState.value.splashVisible) {
            check(System.currentTimeMillis() < deadline) { "Timed out; state: ${model.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
        return activity
    }

    fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { it.setContent { content() } }

    // Network replies arrive on other threads, so real time passes between turns of the looper.
    fun await(vm: SpringViewModel, condition: (SpringUiState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition(vm.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "Timed out; state: ${vm.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
