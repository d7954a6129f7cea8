/*
 * Build constants of the SDK.
 */
package com.mireto.realtimekit.internal

object BuildKonfig {
    const val sdkVersion: String = "0.1.0"
    const val debuggable: Boolean = false
}
