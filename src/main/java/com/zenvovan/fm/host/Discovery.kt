package com.zenvovan.fm.host

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress

/**
 * LAN auto-discovery: the mDNS service type and the UDP probe/reply protocol.
 */
object Discovery {
    const val SERVICE_TYPE = "_alrozofm._tcp.local."

    // ── UDP datagram discovery ──────────────────────────────────────────────────────────────────────────
    const val UDP_PORT = 8788                    // well-known port the app probes on
    const val PROBE = "ARZFM_DISCOVER_V1"        // the app sends this; we answer with the reply JSON

    /** The JSON answer a probe gets — built by kotlinx.serialization so string escaping is always correct
     *  (the server NAME is folded in, so it must escape cleanly, not by hand). */
    fun reply(name: String, port: Int, languages: List<String> = emptyList()): String = buildJsonObject {
        // buildJsonObject keeps insertion order, so the keys appear in this order in the reply.
        put("service", "alrozofm"); put("v", 1); put("name", name); put("port", port)
        // The "langs" key is left out when the list is empty. Otherwise it is comma-joined, so
        // ["en","ar"] becomes "en,ar".
        if (languages.isNotEmpty()) put("langs", languages.joinToString(","))
    }.toString()

    /** Minimal source-IP trust boundary: only answer LAN senders (loopback/site-local/link-local).
     *  Returns false for any other source. */
    fun allowedSender(a: InetAddress): Boolean =
        a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress
}
