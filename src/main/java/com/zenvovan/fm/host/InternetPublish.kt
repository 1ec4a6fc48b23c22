package com.zenvovan.fm.host

import java.io.File

/**
 * Internet-publish logic. Two jobs:
 *
 *  1. **Persist** whatever address Cloudflare is currently serving into
 *     `station.json`, so the stored address follows the live tunnel.
 *  2. **Render** plain-language status text for the publish state.
 */
object InternetPublish {

    /**
     * The named tunnel's run id (its UUID, else its name) and hostname, or null when
     * no named tunnel is configured or no usable credentials are found.
     * [hasCredentials] defaults to the real credential check.
     */
    fun namedTunnel(
        c: StationConfig,
        hasCredentials: Boolean = Cloudflared.hasNamedCredentials(),
    ): Pair<String, String>? {
        // A blank or whitespace-only tunnel name counts as no named tunnel, so it returns null
        // before the hostname is even checked.
        val name = c.tunnelName?.trim()?.ifEmpty { null } ?: return null
        // An unusable hostname means there is no named tunnel to run.
        val https = TunnelUrl.namedUrl(c.tunnelHostname) ?: return null
        val host = https.removePrefix("https://")
        // The UUID wins over the name. A blank UUID falls back to the tunnel name.
        val runId = (c.tunnelUuid?.trim()?.ifEmpty { null }) ?: name
        // Credentials are checked last, so even a complete name and hostname give null without
        // them.
        return if (hasCredentials) runId to host else null
    }

    /**
     * Change the station's **Internet address** by saving a NAMED tunnel hostname.
     * A changed tunnel name clears the cached credential UUID so the next publish
     * does not reuse the previous tunnel's id. Blank [hostname] switches back to
     * Quick: the named tunnel settings are cleared and a public url that was the
     * named address is dropped.
     * Returns the updated config, or null when the hostname is not a usable name.
     */
    fun changeAddress(c: StationConfig, tunnelName: String?, hostname: String?): StationConfig? {
        val trimmedHost = hostname?.trim()?.lowercase()?.removePrefix("https://")?.trimEnd('/')
        if (!trimmedHost.isNullOrEmpty()) {
            TunnelUrl.namedUrl(trimmedHost) ?: return null
            // With no name given, the first label of the host is used. A host with no dot yields
            // the whole host.
            val name = tunnelName?.trim()?.ifEmpty { null } ?: trimmedHost.substringBefore('.')
            // Keep the UUID only while the tunnel name stays the same.
            return c.copy(tunnelHostname = trimmedHost,
                tunnelName = name,
                tunnelUuid = if (name == c.tunnelName) c.tunnelUuid else null)
        }
        // This is compared against the old hostname before it is cleared. Only a public url equal
        // to that named address is dropped, and any other saved url survives.
        val keepPublic = c.publicUrl?.takeIf { it != TunnelUrl.namedUrl(c.tunnelHostname) }
        return c.copy(tunnelName = null, tunnelHostname = null, tunnelUuid = null, publicUrl = keepPublic)
    }

    /**
     * Write the live tunnel's url into `station.json`: always as the last tunnel url,
     * and as `publicUrl` when it is a named tunnel. Saves only when something changed.
     * Returns the (possibly updated) config, or null when the tunnel is not live or
     * has no url, so a dead tunnel can't overwrite a good address.
     */
    fun persist(file: File, s: TunnelStatus): StationConfig? {
        // Only a live tunnel's url is stored.
        val url = s.url?.takeIf { s.live } ?: return null
        // The config is reloaded from the file rather than taken from the caller, so other fields
        // saved since are kept.
        val cur = StationConfig.load(file)
        val next = cur.copy(
            publicUrl = if (s.named) url else cur.publicUrl,
            lastInternetUrl = url,
        )
        // Data-class equality skips the write when nothing changed. A Quick tunnel with the same
        // url causes no save.
        if (next != cur) StationConfig.save(next, file)
        return next
    }

    /** Plain-language headline for the Host's authoritative publish status. */
    fun headline(s: TunnelStatus, enabled: Boolean = true): String = when {
        // Order matters here. Disabled overrides every tunnel state, and verified ONLINE must be
        // tested before plain ONLINE.
        !enabled -> "Internet publishing is OFF (tick 'Publish on the Internet' and go live)"
        s.state == TunnelStatus.State.ONLINE && s.verified -> "LIVE on the Internet ✓ (checked from outside)"
        s.state == TunnelStatus.State.ONLINE -> "LIVE on the Internet"
        s.state == TunnelStatus.State.CONNECTING -> "Address ready, connecting to Cloudflare…"
        s.state == TunnelStatus.State.STARTING -> s.detail.ifBlank { "Publishing on the Internet…" }
        s.state == TunnelStatus.State.RETRYING -> s.detail.ifBlank { "Reconnecting…" }
        s.state == TunnelStatus.State.UNAVAILABLE -> s.detail
        else -> "Not published (go live to publish)"
    }

    /** The exact on-phone steps. The phone finds this session by passcode alone;
     *  [url] is shown only as a "for testing" detail, never as something to type
     *  or paste. */
    fun phoneSteps(url: String): String =
        "On the phone (mobile data or any Wi-Fi): open the radio app → type the passcode → Join. " +
            "The app finds this Host by itself (this address is uploaded automatically, also after a " +
            "Host restart). Nothing to paste. (" + url + " is for testing only.)"

    /** Status line for the address publisher's upload state. */
    fun uploadLine(p: AddressPublisher?, linked: Boolean): String = when {
        // No relay target but the portal is linked: phones still join fine — say so.
        p == null && linked -> "Address book: portal (linked) — phones join with the passcode only"
        p == null -> "Automatic address upload is OFF (addressRelay is blank in station.json) — phones need the portal link"
        // Success needs an earlier upload and no current error. An error after a success falls
        // through to the retrying line.
        p.lastOkAt > 0 && p.lastError == null ->
            "Address uploaded ✓ for ${p.uploadedFor} passcode(s) — phones join with the passcode only" +
                (if (linked) " (also in the portal)" else "")
        // These two errors need a passcode to exist, so they are reported without "retrying".
        p.lastError == "no passcodes" || p.lastError == "no short id" ->
            "Create a passcode on the Passcodes tab — phones join with the passcode only"
        p.lastError != null -> "Uploading address… (${p.lastError}, retrying)"
        else -> "Uploading address…"
    }

    fun webhookLine(port: Int): String =
        "EA webhook stays on this PC only: POST http://127.0.0.1:$port/v1/signal (not published on the Internet)"
}
