package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * A ProxySelector that safely handles invalid system proxy configurations.
 *
 * If the delegate throws IllegalArgumentException while selecting proxies,
 * this selector catches the error and falls back to a direct connection.
 */
internal class SafeProxySelector(
    private val delegate: ProxySelector? = ProxySelector.getDefault()
) : ProxySelector() {

    override fun select(uri: URI?): List<Proxy> {
        return try {
            // A missing delegate or a null result also falls back to a direct connection, so
            // callers always get a non-empty list.
            delegate?.select(uri) ?: listOf(Proxy.NO_PROXY)
        } catch (e: IllegalArgumentException) {
            // Invalid proxy configuration, fall back to a direct connection
            PortHolder.loggerPort.e("System proxy has invalid configuration (${e.message}), using direct connection")
            listOf(Proxy.NO_PROXY)
        }
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        delegate?.connectFailed(uri, sa, ioe)
    }

    companion object {
        /**
         * One shared selector, built on first access; its delegate is whatever default selector
         * exists at that moment.
         */
        val instance: SafeProxySelector by lazy { SafeProxySelector() }
    }
}
