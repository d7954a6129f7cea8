/*
 * Wraps another ProxySelector so that local and loopback hosts connect directly, while every other
 * URI and every connection-failure report goes to the delegate.
 */
package com.selbelia.spring.data

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Sends loopback and emulator-host traffic directly, bypassing the delegate's proxies.
 */
internal class LoopbackBypassingProxySelector(
    private val delegate: ProxySelector,
) : ProxySelector() {

    override fun select(uri: URI): List<Proxy> {
        // Lowercasing makes the matches case-insensitive; a URI with no host yields null, matches
        // no rule and falls through to the delegate.
        val host = uri.host?.lowercase()
        return when {
            host == "localhost" -> listOf(Proxy.NO_PROXY)
            host == "::1" -> listOf(Proxy.NO_PROXY)
            host == "0.0.0.0" -> listOf(Proxy.NO_PROXY)
            host == "10.0.2.2" -> listOf(Proxy.NO_PROXY)
            host != null && host.startsWith("127.") -> listOf(Proxy.NO_PROXY)
            host != null && host.endsWith(".localhost") -> listOf(Proxy.NO_PROXY)
            else -> delegate.select(uri)
        }
    }

    override fun connectFailed(uri: URI, socketAddress: SocketAddress, error: IOException) {
        delegate.connectFailed(uri, socketAddress, error)
    }
}
