/*
 * A test call between two local peer connections joined by a data channel, and the reflexive
 * connectivity test that looks for server-reflexive candidates within a time limit.
 */
package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.models.TestResult
import com.mireto.realtimekit.observability.IRtkLogger
import com.mireto.realtimekit.observability.RtkLogger
import com.shepeliev.webrtckmp.DataChannel
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Subclasses supply the behavior through onOpenDC1 and onMessageDC2; the done flag makes the
 * outcome one-shot, so the first of testComplete or fail wins and later calls return at once.
 */
open class CallTest(
    config: RtcConfiguration,
    private val iceCandidateFilter: (com.shepeliev.webrtckmp.IceCandidate) -> Boolean,
    private val onTestDone: (Any?) -> Unit,
    private val onTestFailed: (String) -> Unit,
    val name: String,
    private val scope: CoroutineScope,
    private val testLogger: IRtkLogger,
) {
    protected val pc1 = PeerConnection(config)
    protected val pc2 = PeerConnection(config)
    /**
     * Created with the object, before start runs, so subclass hooks can send on ch1.
     */
    protected val ch1: DataChannel = pc1.createDataChannel("$name-dc1")
    private var done = false

    open val onOpenDC1: () -> Unit = {}
    open val onMessageDC2: suspend (ByteArray) -> Unit = {}

    /** Connects the two peers with the candidates that pass the filter; the channel opens once one does. */
    fun start() {
        // Only pc1's candidates are gathered and filtered; an empty result fails the test before
        // any channel to pc2 exists.
        val candidates = pc1.gatherIceCandidates().filter(iceCandidateFilter)
        if (candidates.isEmpty()) {
            fail("$name: no usable ICE candidate")
            return
        }
        val ch2 = pc2.createDataChannel("$name-dc2")
        ch1.connect(ch2)
        // Each message on ch2 starts its own coroutine on scope, since onMessageDC2 suspends and
        // the channel callback does not.
        ch2.onMessage = { bytes -> scope.launch { onMessageDC2(bytes) } }
        testLogger.debug("$name: data channel open")
        // Called last, after the channels are connected and ch2's handler is set, so a hook that
        // sends at once gets its message handled.
        onOpenDC1()
    }

    fun testComplete(result: Any) {
        if (done) return
        done = true
        pc1.close()
        pc2.close()
        onTestDone(result)
    }

    /**
     * Unlike testComplete, this leaves pc1 and pc2 open.
     */
    protected fun fail(reason: String) {
        if (done) return
        done = true
        onTestFailed(reason)
    }
}

class ReflexiveConnectivityTest(
    private val config: RtcConfiguration,
    private val onDone: (Any?) -> Unit,
    private val onFailed: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val logger: IRtkLogger = RtkLogger,
) {
    fun start(timeout: Duration) {
        coroutineScope.launch {
            val pc = PeerConnection(config)
            val found = pc.gatherIceCandidates().any(isReflexive)
            // Only a miss waits out the full timeout: with a 5 s timeout and no reflexive
            // candidate, onDone(TestResult(false)) comes about 5 s after gathering, while a hit
            // reports at once.
            if (!found) delay(timeout)
            pc.close()
            logger.debug("ReflexiveConnectivityTest: reflexive=$found")
            onDone(TestResult(found))
        }
    }
}
