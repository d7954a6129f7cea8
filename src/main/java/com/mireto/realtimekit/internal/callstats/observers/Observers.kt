/*
 * Observers of call stats and of the connectivity tests.
 */
package com.mireto.realtimekit.internal.callstats.observers

import com.mireto.realtimekit.internal.callstats.models.IceConnectivity

interface CallStatsObserver

interface TestObserver {
    fun onDone(iceConnectivity: IceConnectivity) {}
    fun onFailure(reason: String, iceConnectivity: IceConnectivity) {}
}
