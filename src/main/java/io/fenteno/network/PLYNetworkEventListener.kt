package io.fenteno.network

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import retrofit2.Invocation

/**
 * Records how long the phases of a backend call took into [PLYNetworkManager], while a recording
 * is open (a presentation fetch opens one and sends the result as its network information).
 * Keys are the phase names with "_duration_ms"; a phase that didn't happen (a reused connection
 * has no DNS, connect or TLS phase) is not recorded.
 */
internal object PLYNetworkEventListener : EventListener() {
    private val starts = HashMap<String, Long>()

    /** Only the SDK's backend calls (Retrofit tags their requests) are timed, not telemetry exports. */
    private fun start(call: Call, phase: String) {
        if (call.request().tag(Invocation::class.java) == null) return
        synchronized(starts) { starts[key(call, phase)] = System.nanoTime() }
    }

    private fun end(call: Call, phase: String) {
        val startedAt = synchronized(starts) { starts.remove(key(call, phase)) } ?: return
        if (PLYNetworkManager.recordHttpCall) {
            PLYNetworkManager.record("${phase}_duration_ms", (System.nanoTime() - startedAt) / 1_000_000)
        }
    }

    /** Phases are tracked per call, so calls running at the same time don't mix. */
    private fun key(call: Call, phase: String) = "${System.identityHashCode(call)}:$phase"

    override fun callStart(call: Call) = start(call, "call")
    override fun dnsStart(call: Call, domainName: String) = start(call, "dns")
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = end(call, "dns")
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) = start(call, "connect")
    override fun secureConnectStart(call: Call) = start(call, "tls")
    override fun secureConnectEnd(call: Call, handshake: Handshake?) = end(call, "tls")
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        end(call, "connect")
    override fun requestHeadersStart(call: Call) = start(call, "request")
    override fun responseHeadersStart(call: Call) {
        end(call, "request")
        start(call, "response")
    }
    override fun responseBodyEnd(call: Call, byteCount: Long) = end(call, "response")
    override fun callEnd(call: Call) {
        end(call, "call")
        clear(call)
    }

    override fun callFailed(call: Call, ioe: IOException) = clear(call)

    /** Drops what a call left unfinished (a failed call, a response read without its body). */
    private fun clear(call: Call) {
        val prefix = "${System.identityHashCode(call)}:"
        synchronized(starts) { starts.keys.removeAll { it.startsWith(prefix) } }
    }
}
