/*
 * Covers local media on a joined client and the call-statistics helpers, with the rig's loopback
 * server on the other side. The camera test toggles video, checks the preview, shows that clearing
 * sfuUtils makes enableVideo fail, and routes audio and video to chosen devices; the screen-share
 * test walks the consent activity and the capture service through Robolectric by hand. The
 * remaining tests parse an ICE candidate string, drive the relay-connectivity step and the
 * data-throughput test to completion, and check that WebRTC's factory is set up once per process.
 */
package com.mireto.realtimekit.media

import android.app.Activity
import android.content.Intent
import com.mireto.realtimekit.MeetingRig
import com.mireto.realtimekit.answer
import com.mireto.realtimekit.eventually
import com.mireto.realtimekit.internal.callstats.CallStatsMeasurements
import com.mireto.realtimekit.internal.callstats.RelayConnTestDone
import com.mireto.realtimekit.internal.callstats.models.DataThroughputTestResults
import com.mireto.realtimekit.internal.callstats.models.IceConnectivity
import com.mireto.realtimekit.internal.callstats.models.ParsedIceCandidate
import com.mireto.realtimekit.internal.callstats.models.TestResult
import com.mireto.realtimekit.internal.callstats.observers.TestObserver
import com.mireto.realtimekit.internal.callstats.tests.DataThroughputTest
import com.mireto.realtimekit.internal.callstats.tests.isHost
import com.mireto.realtimekit.internal.callstats.tests.isNotHostCandidate
import com.mireto.realtimekit.internal.callstats.tests.isReflexive
import com.mireto.realtimekit.internal.callstats.tests.isRelay
import com.mireto.realtimekit.internal.callstats.tests.parseIceCandidate
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.self.errors.VideoError
import com.shepeliev.webrtckmp.IceCandidate
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.WebRtc
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import realtimekit.org.webrtc.VideoProcessor

/** Camera, devices and screen share on the media stand-in; the call-stats tests; WebRTC's process setup. */
@RunWith(RobolectricTestRunner::class)
class MediaAndStatsTest {
    private val rig = MeetingRig()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = rig.close()

    @Test
    fun cameraPreviewAndDeviceRouting() = runBlocking {
        val self = rig.join("v1", "alice").localUser
        // enableVideo answers with null on success, after which videoEnabled is true and a self
        // preview exists.
        assertNull(answer<VideoError?> { self.enableVideo(it) })
        assertTrue(self.videoEnabled)
        assertNotNull(self.selfController.getSelfPreview())
        assertNull(answer<VideoError?> { self.disableVideo(it) })
        assertFalse(self.videoEnabled)
        // Without the SFU helper the enable fails and video stays off.
        self.selfController.sfuUtils = null
        assertTrue(answer<VideoError?> { self.enableVideo(it) } is VideoError.VideoOperationFailed)
        assertFalse(self.videoEnabled)

        val controller = self.selfController
        // single() demands exactly one earpiece; setDevice must then make it the selected audio
        // device, and the same holds below for the back camera.
        val earpiece = controller.getAudioDevices().single { it.type == AudioDeviceType.EARPIECE }
        controller.setDevice(earpiece)
        assertEquals(earpiece, controller.getSelectedAudioDevice())
        val back = controller.getVideoDevices().single { it.cameraType == CameraType.BACK }
        controller.setDevice(back)
        assertEquals(back, controller.getSelectedVideoDevice())
    }

    /** Answers the consent screen that enableScreenShare opened. */
    private fun answerConsent(result: Int) {
        // Builds ScreenCaptureActivity from the intent enableScreenShare launched; it asks for a
        // result, and the given code is fed back, with an Intent only for RESULT_OK, after which
        // the activity must be finishing.
        val consent = Robolectric.buildActivity(ScreenCaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val request = shadowOf(consent).nextStartedActivityForResult
        shadowOf(consent).receiveResult(request.intent, result, if (result == Activity.RESULT_OK) Intent("projection") else null)
        assertTrue(consent.isFinishing)
    }

    @Test
    fun screenShareStartsOnlyAfterConsent() = runBlocking {
        val self = rig.join("v2", "alice").localUser
        assertTrue(self.selfController.canEnableScreenShare())
        // null here only means the consent flow began: a canceled answer leaves screen share off.
        assertNull(self.enableScreenShare())
        answerConsent(Activity.RESULT_CANCELED)
        assertFalse(self.screenShareEnabled)

        assertNull(self.enableScreenShare())
        answerConsent(Activity.RESULT_OK)
        // After consent, the started service intent is built into ScreenCaptureService by hand;
        // create and startCommand run its lifecycle, since Robolectric records a started service
        // without running it.
        val service = Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        eventually { self.screenShareEnabled }
        // The disable callback is ignored; the state change is awaited instead.
        self.disableScreenShare {}
        eventually { !self.screenShareEnabled }
    }

    @Test
    fun joiningReportsTheCallJoinTelemetry() = runBlocking {
        val self = rig.join("v3", "alice").localUser
        eventually { rig.server.callStatsEvents("v3").isNotEmpty() }
        val event = rig.server.callStatsEvents("v3").single()
        // Exactly one event, callJoin, with the client's peer ID and groupCall, matching the rig's
        // default GROUP_CALL meeting-type claim.
        assertEquals("callJoin", event["event"]!!.jsonPrimitive.content)
        assertEquals(self.id, event["peerId"]!!.jsonPrimitive.content)
        assertEquals("groupCall", event["meetingType"]!!.jsonPrimitive.content)
    }

    @Test
    fun iceCandidatesAreParsedAndFiltered() {
        val relay = IceCandidate("0", 0, "candidate:2 1 udp 41885439 10.0.0.9 3478 typ relay raddr 0.0.0.0 rport 0")
        assertEquals(ParsedIceCandidate("relay", "udp", "10.0.0.9"), parseIceCandidate(relay))
        assertTrue(isRelay(relay) && isNotHostCandidate(relay))
        assertFalse(isHost(relay) || isReflexive(relay))
    }

    @Test
    fun connectivityTestsReportHostRelayAndReflexive() = runBlocking {
        val done = CompletableDeferred<IceConnectivity>()
        val observer = object : TestObserver {
            override fun onDone(iceConnectivity: IceConnectivity) { done.complete(iceConnectivity) }
        }
        // The host result is preset to success and the relay step is invoked with a failed result;
        // the observer must then report host true, relay false and reflexive true within 5 s.
        val host = Ref.ObjectRef<TestResult?>().apply { element = TestResult(true) }
        val config = RtcConfiguration(listOf("stun:127.0.0.1:3478"))
        RelayConnTestDone(Ref.ObjectRef(), config, CallStatsMeasurements(RtkLogger, this), Ref.ObjectRef(), observer, host)(TestResult(false))
        assertEquals(IceConnectivity(host = true, relay = false, reflexive = true), withTimeout(5_000) { done.await() })
    }

    @Test
    fun dataThroughputTestMeasuresTheRelayedChannel() = runBlocking {
        val result = CompletableDeferred<Any?>()
        // Success and error complete the same deferred; an error value then fails the cast below
        // with ClassCastException, so the test passes only if a measurement with a positive bit
        // rate arrives.
        DataThroughputTest(RtcConfiguration(listOf("turn:127.0.0.1:3478")), { result.complete(it) }, { result.complete(it) }, this, RtkLogger).start()
        val measured = withTimeout(15_000) { result.await() } as DataThroughputTestResults
        assertTrue(measured.bitRate > 0)
    }

    @Test
    fun webrtcIsSetUpOnceForTheProcess() {
        realtimekit.org.webrtc.ApplicationContextProvider.setApplicationContext(app)
        Webrtc.init()
        val factory = WebRtc.factoryBuilder!!
        assertNotNull(factory.audioDeviceModule)
        assertSame(WebRtcLogger, factory.options.logger)
        // A second init with a video processor must keep the first factory builder and install no
        // video processor factory.
        Webrtc.init(processor = object : VideoProcessor {})
        assertSame(factory, WebRtc.factoryBuilder)
        assertNull(WebRtc.videoProcessorFactory)
    }
}
