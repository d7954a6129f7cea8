/*
 * Holds the helpers that the multi-client tests share. Creating a MeetingRig does what a per-test
 * setUp would: it moves Dispatchers.Main to its own thread, starts the loopback server, points the
 * base-domain property at it and grants audio, camera and Bluetooth permissions, while close
 * clears the property, stops the server and restores Main. join builds, inits and joins a client
 * in one suspend call; await, eventually and answer turn callbacks and asynchronous state into
 * suspend calls bounded by timeouts.
 */
package com.mireto.realtimekit

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.plugins.RtkClientPluginConfig
import com.selbelia.spring.stubs.meeting.MeetingStandInServer
import java.util.Base64
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The loopback meeting server and meeting clients joined to it, for tests that need one or more peers. */
@OptIn(ExperimentalCoroutinesApi::class)
class MeetingRig {
    private val mainThread = newSingleThreadContext("test-main")
    val server: MeetingStandInServer

    /**
     * Runs when the owning test class is instantiated; JUnit 4 creates a new instance for each
     * test method, so each test gets its own server and main thread.
     */
    init {
        Dispatchers.setMain(mainThread)
        server = MeetingStandInServer.start()
        System.setProperty(RtkMeetingInfo.BASE_DOMAIN_PROPERTY, server.baseUrl)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
        )
    }

    fun close() {
        System.clearProperty(RtkMeetingInfo.BASE_DOMAIN_PROPERTY)
        server.stop()
        Dispatchers.resetMain()
        mainThread.close()
    }

    /**
     * Same token shape as the single-client tests, with preset and meeting type added as claims
     * and the participant ID reused as the display name; with the defaults the claims carry
     * presetName host and meetingType GROUP_CALL.
     */
    fun token(meetingId: String, participantId: String, preset: String = "host", meetingType: String = "GROUP_CALL"): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = """{"orgId":"org","meetingId":"$meetingId","participantId":"$participantId","presetName":"$preset",""" +
            """"name":"$participantId","meetingType":"$meetingType"}"""
        return encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + encoder.encodeToString(claims.toByteArray()) + "."
    }

    /** Builds a client, inits it with a token for [participantId] and joins the room. */
    suspend fun join(
        meetingId: String,
        participantId: String,
        preset: String = "host",
        meetingType: String = "GROUP_CALL",
        plugins: List<RtkClientPluginConfig> = emptyList(),
    ): RealtimeKitClient {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = RealtimeKitMeetingBuilder.build(activity)
        // Here the server URL and the plugin list also go into RtkMeetingInfo itself, beside the
        // system property.
        val info = RtkMeetingInfo(token(meetingId, participantId, preset, meetingType), true, false, server.baseUrl, plugins)
        assertNull(await { ok, fail -> client.init(info, ok, fail) })
        assertNull(await { ok, fail -> client.joinRoom(ok, fail) })
        return client
    }
}

suspend fun await(operation: (() -> Unit, (MeetingError) -> Unit) -> Unit) = withTimeout(15_000) {
    suspendCancellableCoroutine<MeetingError?> { cont ->
        operation({ cont.resume(null) }, { cont.resume(it) })
    }
}

/** Waits (up to 10 s) until [condition] holds, running what was posted to the main thread meanwhile. */
suspend fun eventually(condition: () -> Boolean) {
    // Finds the first coroutine body on the current stack whose class name contains Test$, so a
    // timeout message names the waiting test; if no frame matches, the message shows null.
    val caller = Throwable().stackTrace.firstOrNull { it.methodName == "invokeSuspend" && it.className.contains("Test$") }
    withTimeoutOrNull(10_000) {
        while (!condition()) {
            // Runs the work queued on Robolectric's main looper each round, so SDK callbacks
            // posted there can run and make the condition true; the 20 ms delay gives other
            // threads time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            delay(20)
        }
    } ?: throw AssertionError("condition not met within 10 s at $caller")
}

/** Calls an SDK method that answers through a callback and returns the answer. */
suspend fun <T> answer(call: ((T) -> Unit) -> Unit): T {
    // Wrapping the value in Result.success keeps a legitimate null answer, such as a null error
    // meaning success, apart from the null that withTimeoutOrNull returns on timeout.
    val answer = withTimeoutOrNull(10_000) { suspendCancellableCoroutine { cont -> call { cont.resume(Result.success(it)) } } }
    return (answer ?: throw AssertionError("no answer within 10 s")).getOrThrow()
}
