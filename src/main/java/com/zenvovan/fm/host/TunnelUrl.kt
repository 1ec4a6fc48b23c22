package com.zenvovan.fm.host

import java.net.URLEncoder

/**
 * Reads the public HTTPS base URL of a Cloudflare tunnel and turns it
 * into a one-tap app link.
 *
 * A **quick tunnel** prints a hostname of the form
 * `https://<random words>.trycloudflare.com`; a **named tunnel** uses a
 * hostname given by the user.
 */
object TunnelUrl {
    /**
     * Labels of lowercase letters and digits joined by single hyphens, never leading or trailing.
     */
    private val QUICK = Regex("""https://([a-z0-9]+(?:-[a-z0-9]+)*)\.trycloudflare\.com""")

    /** The quick-tunnel public URL in one line of cloudflared's output, or null. */
    fun parseQuick(line: String): String? {
        QUICK.findAll(line).forEach {
            val host = it.value
            // The api host matches the pattern too, so it is skipped and the next match on the
            // line is tried.
            if (host != "https://api.trycloudflare.com") return host
        }
        return null
    }

    /** Whether a line of cloudflared's output reports a registered tunnel connection. */
    fun isRegistered(line: String): Boolean =
        line.contains("Registered tunnel connection")

    /**
     * Turn the hostname of a named tunnel into its HTTPS base URL, or null
     * when it is not a valid hostname. An `https://` prefix and trailing
     * slashes are dropped first.
     */
    fun namedUrl(hostname: String?): String? {
        val host = hostname.orEmpty()
            .trim()
            .lowercase()
            .removePrefix("https://")
            .trimEnd('/')
        // At least two labels are required, so "localhost", ports and paths are rejected.
        val valid = Regex("""^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$""")
        return host.takeIf { it.matches(valid) }?.let { "https://$it" }
    }

    /** A deep link that opens the app pointed at [url]. */
    fun appLink(url: String): String {
        val encoded = URLEncoder.encode(url, "UTF-8")
        return "alrozofm://join?host=$encoded"
    }
}
