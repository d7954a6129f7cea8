package com.selbelia.spring

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.selbelia.spring.data.SpringFirebaseMessagingService
import com.selbelia.spring.ui.screens.ScreensBackend
import com.selbelia.spring.ui.screens.str
import com.selbelia.spring.viewmodel.SpringViewModel
import java.time.Duration
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job A9, alone in its class: the messaging service reads the session a fresh process would have,
 * and the stand-in keystore's keys outlive a test in a shared JVM.
 */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @Test
    fun a9_aNewPushTokenIsRegisteredForTheSignedInUser() {
        val me = ScreensBackend.register("Ana${UUID.randomUUID().toString().take(6)}")
        val model = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[SpringViewModel::class.java]
        model.loginBackend(me.identifier, "password1", null, true)
        waitUntil { model.uiState.value.myProfile.id == me.id }
        val token = "fcm-${UUID.randomUUID()}"
        Robolectric.buildService(SpringFirebaseMessagingService::class.java).create().get().onNewToken(token)
        // The stand-in removes a token only for the user it was registered for.
        waitUntil { ScreensBackend.call("DELETE", "v1/notifications/fcm-token", """{"token":"$token"}""", me.token).str("status") == "removed" }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
    }
}
