package com.zenvovan.fm.host

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The "Internet" button: supervises a `cloudflared` process that publishes the
 * local station to a public https URL, and keeps it alive.
 *
 * Behaviour:
 *  - **Quick tunnel**: the URL is only known once cloudflared prints it, so
 *    [status] moves STARTING → CONNECTING → ONLINE as the output comes in.
 *  - **Self-healing**: when the process exits, it is restarted with a backoff
 *    from [retryMs]; the new URL is reported through the status callback.
 *  - **Named tunnel** ([ensure]'s namedTunnel non-null): the canonical subdomain
 *    is used, so no URL is parsed from cloudflared's output.
 *  - **Reachability**: once registered, the public URL is polled until it
 *    answers, then the status is marked reachable.
 *  - **No zombies**: the child's pid is persisted, and the next launch kills a
 *    stale one whose command ends in `cloudflared` before starting.
 *
 * [ensure] is idempotent; [stop] cancels everything. The download and the
 * supervisor run on one background thread.
 */
class CloudflareTunnel(
    private val log: (String) -> Unit = {},
    private val onStatus: (TunnelStatus) -> Unit = {},
    // Dependency seams; the defaults are the production ones.
    private val locate: () -> File? = { Cloudflared.locate() },
    private val download: () -> File? = { Cloudflared.download() },
    private val launcher: (List<String>) -> Process =
        { argv -> ProcessBuilder(argv).redirectErrorStream(true).start() },
    private val verify: (String) -> Boolean = Companion::reachable,
    private val pidFile: File? = File(Cloudflared.dataDir(), "cloudflared.pid"),
    private val retryMs: (Int) -> Long = { n -> minOf(60_000L, 3_000L * (1 shl minOf(n, 5))) },
) : AutoCloseable {

    @Volatile var status: TunnelStatus = TunnelStatus()
        private set

    @Volatile private var port = -1
    @Volatile private var named: Pair<String, String>? = null
    @Volatile private var proc: Process? = null
    @Volatile private var thread: Thread? = null
    @Volatile private var stopped = true
    // Counts stops, so a supervisor that ensure() has replaced sees that its run is over.
    @Volatile private var run = 0
    private val lock = Any()

    private fun set(s: TunnelStatus) {
        status = s
        // A throwing callback must not end the supervisor thread.
        runCatching { onStatus(s) }
    }

    /** Idempotent: starting with the same args while a supervisor is running is a no-op. */
    fun ensure(localPort: Int, namedTunnel: Pair<String, String>? = null) {
        synchronized(lock) {
            // A running supervisor counts only if its thread is still alive, so a thread that has
            // ended is replaced even when the arguments match.
            if (!stopped && port == localPort && named == namedTunnel && thread?.isAlive == true) return
            stopLocked()
            port = localPort; named = namedTunnel; stopped = false
            val r = run
            thread = Thread({ supervise(r) }, "arz-tunnel").apply { isDaemon = true; start() }
        }
    }

    fun stop() = synchronized(lock) { stopLocked(); set(TunnelStatus()) }

    override fun close() = stop()

    private fun stopLocked() {
        stopped = true; run++
        proc?.let { p ->
            runCatching {
                // Children are destroyed first, while they can still be found as descendants of p.
                p.descendants().forEach { d -> d.destroy() }   // launcher-wrapper safe
                p.destroy(); if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly()
            }
        }
        // The interrupt wakes the supervisor out of sleep(), which then returns false and ends the
        // loop.
        proc = null; thread?.interrupt(); thread = null
        pidFile?.let { runCatching { it.delete() } }
    }

    /** Kill a leftover child from a crashed previous run — only if its command is cloudflared. */
    private fun killOrphan() {
        val f = pidFile ?: return
        val pid = runCatching { f.readText().trim().toLong() }.getOrNull() ?: return
        ProcessHandle.of(pid).ifPresent { h ->
            if (h.info().command().orElse("").lowercase().let {
                    // The command is lowercased before matching, so a pid now held by an unrelated
                    // program is never destroyed.
                    it.endsWith("cloudflared.exe") || it.endsWith("/cloudflared") || it.endsWith("\\cloudflared")
                }) {
                log("internet: stopping old tunnel process $pid"); h.destroy()
            }
        }
        // The pid file is removed whether or not the process was killed, so a stale pid is tried
        // only once.
        runCatching { f.delete() }
    }

    private fun supervise(r: Int) {
        fun over() = run != r
        var attempt = 0; var triedDownload = false
        killOrphan()
        while (!over()) {
            // The download is tried once per round; after the 5-minute wait below, triedDownload
            // is reset and it can be tried again.
            val exe = locate() ?: if (!triedDownload) {
                triedDownload = true
                set(TunnelStatus(TunnelStatus.State.STARTING, detail = "Getting the free Cloudflare tunnel tool (one time)…"))
                log("internet: cloudflared not bundled; downloading the official binary once"); download()
            } else null
            if (exe == null) {
                set(TunnelStatus(TunnelStatus.State.UNAVAILABLE,
                    detail = "Cloudflare tunnel tool not found. Reinstall FM Radio Host or check the Internet connection."))
                if (!sleep(5 * 60_000L) || over()) return
                triedDownload = false; continue
            }
            val nt = named
            val args = if (nt != null) Cloudflared.namedArgs(exe.path, port, nt.first)
            else Cloudflared.quickArgs(exe.path, port)
            val namedUrl = nt?.let { TunnelUrl.namedUrl(it.second) }
            set(TunnelStatus(TunnelStatus.State.STARTING, namedUrl, "Publishing on the Internet…", named = nt != null))

            val p = try { launcher(args) } catch (e: Exception) {
                set(TunnelStatus(TunnelStatus.State.RETRYING, detail = "Could not start the tunnel: ${e.message}"))
                if (!sleep(retryMs(attempt++)) || over()) return; continue
            }
            // Stored under the lock: a stop() during the launch found no process, so this one is
            // ended here.
            synchronized(lock) {
                if (over()) { p.descendants().forEach { d -> d.destroy() }; p.destroy(); return }
                proc = p
            }
            // killOrphan() reads this pid after a crashed run.
            pidFile?.let { runCatching { it.parentFile?.mkdirs(); it.writeText(p.pid().toString()) } }

            var url = namedUrl; var registered = false
            runCatching {
                p.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        if (over()) break
                        if (url == null) TunnelUrl.parseQuick(line)?.let { u ->
                            url = u; log("internet: address $u (connecting…)")
                            set(TunnelStatus(TunnelStatus.State.CONNECTING, u, "Connecting to Cloudflare…"))
                        }
                        if (!registered && TunnelUrl.isRegistered(line) && url != null) {
                            // Resetting attempt after a registration makes the next drop wait
                            // retryMs(0) = 3 s, not the longer delay built up by earlier failures.
                            registered = true; attempt = 0
                            val u = url!!
                            log("internet: LIVE at $u")
                            set(TunnelStatus(TunnelStatus.State.ONLINE, u, "Live on the Internet", named = nt != null))
                            // Poll the public address until it answers, then mark the status reachable.
                            Thread({
                                // 12 tries 5 s apart, plus up to about 18 s per verify() call.
                                repeat(12) {                       // up to ~60 s
                                    // A status URL other than u means a newer tunnel or stop()
                                    // replaced this one, so this check ends.
                                    if (over() || status.url != u) return@Thread
                                    if (runCatching { verify(u) }.getOrDefault(false)) {
                                        // The status may change during verify(), so it is checked
                                        // again before reachable is set.
                                        if (status.url == u && status.state == TunnelStatus.State.ONLINE)
                                            set(status.copy(verified = true))
                                        log("internet: reachable from the Internet ✓"); return@Thread
                                    }
                                    Thread.sleep(5_000)
                                }
                            }, "arz-tunnel-check").apply { isDaemon = true; start() }
                        }
                    }
                }
            }
            runCatching { p.waitFor() }; synchronized(lock) { if (proc === p) proc = null }
            // After stop() no RETRYING status is set; stop() has already set the idle status.
            if (over()) return
            // Without a readable exit code, -1 is logged.
            val code = runCatching { p.exitValue() }.getOrDefault(-1)
            log("internet: tunnel stopped (exit $code); restarting")
            val msg = "Tunnel dropped — reconnecting (the Internet address may change)…"
            set(TunnelStatus(TunnelStatus.State.RETRYING, detail = msg))
            // retryMs gives 3 s, 6 s, 12 s, 24 s and 48 s for attempts 0 to 4. From attempt 5 on,
            // 3 s × 32 = 96 s is capped at 60 s.
            if (!sleep(retryMs(attempt++)) || over()) return
        }
    }

    // Returns false when stopped or interrupted, which tells the caller to exit.
    private fun sleep(ms: Long): Boolean = try { Thread.sleep(ms); !stopped }
    catch (e: InterruptedException) { false }

    companion object {
        /** Can a client reach <url>/health and get 200? */
        fun reachable(url: String): Boolean = runCatching {
            // A client is built on each call, with an 8 s connect timeout and a 10 s request
            // timeout; any error counts as unreachable.
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build().send(
                HttpRequest.newBuilder(URI("$url/health"))
                    .timeout(Duration.ofSeconds(10)).GET().build(),
                HttpResponse.BodyHandlers.discarding(),
            ).statusCode() == 200
        }.getOrDefault(false)
    }
}
