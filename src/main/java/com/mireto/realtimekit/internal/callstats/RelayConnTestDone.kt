/*
 * Records the relay connectivity result, then starts a reflexive connectivity test and reports all
 * three connectivity results to the observer when it ends. The shared Ref holders let the host,
 * relay and reflexive steps see each other's results, so the host result must already be set
 * before this runs. A successful reflexive run reports every result; a failure logs the reason and
 * still reports host and relay.
 */
package com.mireto.realtimekit.internal.callstats

import com.mireto.realtimekit.internal.callstats.models.IceConnectivity
import com.mireto.realtimekit.internal.callstats.models.TestResult
import com.mireto.realtimekit.internal.callstats.observers.TestObserver
import com.mireto.realtimekit.internal.callstats.tests.ReflexiveConnectivityTest
import com.shepeliev.webrtckmp.RtcConfiguration
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds

internal class RelayConnTestDone(
  private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
  private val config: RtcConfiguration,
  private val measurements: CallStatsMeasurements,
  private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>,
  private val observer: TestObserver,
  private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
) {
  suspend operator fun invoke(relayResult: Any?) {
    // The cast throws if the value is null or not a TestResult, so a relay result must be passed
    // in.
    relayConnTestResult.element = relayResult as TestResult

    // The success callback stores the reflexive result before building IceConnectivity, which is
    // why it can be read with a non-null assertion there.
    val reflexiveConnTest =
      ReflexiveConnectivityTest(
        config,
        onDone = { result ->
          reflexiveConnTestResult.element = result as TestResult
          observer.onDone(
            iceConnectivity =
              IceConnectivity(
                host = hostConnTestResult.element!!.connectivity,
                relay = relayConnTestResult.element!!.connectivity,
                reflexive = reflexiveConnTestResult.element!!.connectivity,
              ),
          )
        },
        onFailed = {
          measurements.logger.error("Reflexive Connectivity Failed! reason: $it")
          observer.onFailure(
            reason = it,
            iceConnectivity =
              IceConnectivity(
                host = hostConnTestResult.element!!.connectivity,
                relay = relayConnTestResult.element!!.connectivity,
                reflexive = reflexiveConnTestResult.element?.connectivity,
              ),
          )
        },
        coroutineScope = measurements.coroutineScope,
        logger = measurements.logger,
      )
    reflexiveConnTest.start(7.seconds)
  }
}
