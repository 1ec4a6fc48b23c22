package com.zenvovan.fm.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Display names of the supported host languages, keyed by language code. */
val LANG_NAMES: Map<String, String> = mapOf(
    "en" to "English",
    "ur" to "\u0627\u0631\u062f\u0648 Urdu",
    "hi" to "\u0939\u093f\u0928\u094d\u0926\u0940 Hindi",
)

/**
 * HTTP host for listeners and the signal webhook:
 *  GET  /live?lang=xx       - endless WAV of that channel's announcer
 *  GET  /live.mp3?lang=xx   - live MP3 of the channel (encoded outputs only)
 *  GET  /hls/...?lang=xx    - HLS playlist and segments (encoded outputs only)
 *  GET  /v1/languages       - enabled channels + listener counts
 *  GET  /v1/signals         - recent signals (history)
 *  GET  /v1/signals/latest  - newest signal or null
 *  GET  /v1/ads             - the client's ads block
 *  GET  /v1/ads/file/<name> - a file from the ads folder
 *  /v1/messages, /v1/call-in, /v1/chat - listener inbox, call-ins, chat
 *  POST /v1/signal          - webhook intake (X-ARZ-Token), main plane only
 * Listener paths require a passcode; wrong guesses are blocked per client,
 * and the webhook token is compared in constant time.
 *
 * With [StationConfig.internetPublish], a second listener-only server runs
 * on a loopback port for the tunnel; its root serves a landing page.
 */
class HostServer(
    private val cfg: StationConfig,
    private val signals: SignalService,
    private val channels: ChannelManager,
    private val verifier: PasscodeVerifier = cfg.verifier(),
    private val encodedOutputs: Boolean = false,
    /** Current config, for values that may change while running. */
    private val liveConfig: () -> StationConfig = { cfg },
    /** Folder the ad files are served from. */
    private val adsDir: File? = null,
    /** Who is listening, by passcode last seen. */
    val presence: ListenerPresence = ListenerPresence(),
    /** Station message board: broadcast + per-listener. */
    val messages: MessageBox = MessageBox(),
    /** Queued listener call-ins. */
    val callIns: CallInQueue = CallInQueue(CallInQueue.defaultDir()),
    /** Moderated listener chat. */
    val chat: CommunityChat = CommunityChat(null),
) : AutoCloseable {
    // One shared limit covers WAV and MP3 listeners on every plane. tryAcquire never waits; a full
    // house answers 429, and each permit is given back in the handler's finally block.
    private val slots = Semaphore(cfg.maxListeners)

    /** One cached daemon pool serves every context on every plane. */
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "arz-http").apply { isDaemon = true }
    }

    /** The main plane server. Replaceable: [healMain] re-creates it if the
     *  socket stops accepting connections while the process stays alive. */
    @Volatile
    private var server: HttpServer = mainServer(cfg.port)

    /** Diagnostic sink; a no-op until set. */
    var log: (String) -> Unit = { }

    /** Extra servers bound to LAN interfaces on the main port. */
    private val lanServers: MutableList<HttpServer> = mutableListOf()

    /** Listener-only plane on loopback for the tunnel. Null when internet
     *  publishing is off or no port could be bound. */
    private val publicServer: HttpServer? = if (!cfg.internetPublish) null else {
        // The wanted tunnel port is tried first, then port 0, which lets the OS pick a free one;
        // if both fail the tunnel plane is simply absent.
        val s = runCatching { HttpServer.create(InetSocketAddress("127.0.0.1", cfg.wantedTunnelPort), 64) }
            .getOrNull()
            ?: runCatching { HttpServer.create(InetSocketAddress("127.0.0.1", 0), 64) }.getOrNull()
        // This plane gets only the listener contexts, so /v1/signal, /v1/stats and /v1/diagnostics
        // cannot be reached through the tunnel.
        s?.also { streamContexts(it, tunnel = true); it.executor = pool }
    }

    /** Current track, for ICY StreamTitle and /v1/now-playing. */
    @Volatile var nowPlayingTrack: () -> String? = { null }

    /** Daily listener tallies, served at /v1/stats. */
    @Volatile var stats: ListenerStats? = null

    /** Diagnostics report served at /v1/diagnostics, to this PC only. */
    @Volatile var diagnostics: () -> String = { Diagnostics.report(emptyMap(), emptyList()) }

    /** Blocks clients after repeated wrong passcodes or admin keys. */
    val guessLimiter = GuessLimiter()

    /** The station's display name. */
    fun stationLabel(): String {
        // Read live, so a renamed station shows up without a restart.
        return liveConfig().displayName
    }

    /** ICY StreamTitle: the station label, plus " - track" when a track is set. */
    fun streamTitle(): String = stationLabel() +
        (runCatching { nowPlayingTrack() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { " - $it" } ?: "")

    /**
     * True once [close] has run. The watchdog checks this before healing,
     * so an intentional stop is never re-opened.
     */
    @Volatile private var closed = false

    private var watchdog: ScheduledExecutorService? = null

    val port: Int get() = server.address.port

    val lanBound: List<String> get() =
        lanServers.map { "${it.address.address.hostAddress}:${it.address.port}" }

    val publicPort: Int? get() = publicServer?.address?.port

    private fun mainServer(p: Int): HttpServer =
        HttpServer.create(InetSocketAddress(cfg.mainBindAddress, p), 64).apply {
            executor = pool
            createContext("/v1/signal") { ex -> handleSignal(ex) }
            // Stats and diagnostics answer requests from this PC only.
            createContext("/v1/stats") { ex ->
                if (!fromThisPc(ex)) err(ex, 403, "this PC only") else json(ex, 200, statsJson())
            }
            createContext("/v1/diagnostics") { ex ->
                if (!fromThisPc(ex)) err(ex, 403, "this PC only")
                else text(ex, runCatching { diagnostics() }
                    .getOrElse { "diagnostics failed: ${it.message}" })
            }
            streamContexts(this, tunnel = false)
        }

    private fun fromThisPc(ex: HttpExchange): Boolean =
        ex.remoteAddress?.address?.isLoopbackAddress == true

    private fun text(ex: HttpExchange, body: String) {
        val b = body.toByteArray()
        ex.responseHeaders.add("content-type", "text/plain; charset=utf-8")
        ex.responseHeaders.add("cache-control", "no-store")
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun statsJson(): JsonElement = buildJsonObject {
        fun row(d: DayStats) = buildJsonObject {
            put("date", d.date)
            put("peak", d.peak)
            put("listenerMinutes", d.listenerMinutes)
            put("minutesWithListeners", d.minutesWithListeners)
            put("joins", d.joins)
            putJsonObject("byLanguage") { d.byLanguage.forEach { (k, v) -> put(k, v) } }
        }
        put("ok", true)
        // Without stats the reply is just {"ok": true}.
        stats?.let { st ->
            put("today", row(st.day()))
            put("last7Days", row(st.summary(7)))
            put("last30Days", row(st.summary(30)))
            putJsonArray("days") { st.all().forEach { add(row(it)) } }
        }
    }

    /** Small now-playing summary for /v1/now-playing. */
    private fun nowPlayingJson(): JsonElement = buildJsonObject {
        put("ok", true)
        put("station", stationLabel())
        put("version", HOST_VERSION)
        val active = channels.activeLanguages()
        put("onAir", active.isNotEmpty())
        put("listeners", channels.totalListeners())
        putJsonArray("languages") { channels.enabledLanguages().forEach { add(it) } }
        putJsonArray("activeLanguages") { active.forEach { add(it) } }
        runCatching(nowPlayingTrack).getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { put("track", it) }
        put("genre", IcyInfo.GENRE)
        putJsonObject("streams") {
            put("wav", "/live")
            // With encoded outputs off these are written as JSON null.
            put("mp3", if (encodedOutputs) "/live.mp3" else null)
            put("hls", if (encodedOutputs) "/hls/index.m3u8" else null)
        }
    }

    /** Register the listener-facing contexts on one plane server.
     *  [tunnel] = the plane is the tunnel plane: its root serves the
     *  landing page instead of a 404. */
    private fun streamContexts(s: HttpServer, tunnel: Boolean = false) {
        // /health needs no passcode and is served on every plane, tunnel included. It reads the
        // construction-time cfg, not liveConfig.
        s.createContext("/health") { ex ->
            val body = buildJsonObject {
                put("ok", true)
                put("station", stationLabel())
                put("announcerLanguage", cfg.onAirLanguage)
                put("version", HOST_VERSION)
                put("candidate", CANDIDATE_ID)
                put("speechOnly", true)
                put("musicLevel", true)
                // Listener capabilities this host serves.
                put("callIn", true)
                put("callInAuto", true)
                put("chat", true)
                put("listeners", channels.totalListeners())
                putJsonArray("activeLanguages") { channels.activeLanguages().forEach { add(it) } }
                putJsonObject("listenersByLanguage") {
                    channels.listenerCounts().forEach { (k, v) -> put(k, v) }
                }
            }
            json(ex, 200, body)
        }
        s.createContext("/v1/now-playing") { ex ->
            if (ex.requestMethod != "GET") err(ex, 405, "GET only") else json(ex, 200, nowPlayingJson())
        }
        s.createContext("/v1/languages") { ex -> handleLanguages(ex) }
        // HttpServer picks the longest matching context prefix, so /v1/signals/latest and
        // /v1/ads/file/ win over their shorter parents, and "/" catches every other path.
        s.createContext("/v1/signals") { ex -> handleList(ex) }
        s.createContext("/v1/signals/latest") { ex -> handleLatest(ex) }
        // The exact-path checks keep longer paths under the same prefix out of handlers written
        // for a single path.
        s.createContext("/v1/ads") { ex -> if (ex.requestURI.path == "/v1/ads") handleAds(ex) else err(ex, 404, "not found") }
        s.createContext("/v1/ads/file/") { ex -> handleAdFile(ex) }
        s.createContext("/v1/messages") { ex -> if (ex.requestURI.path == "/v1/messages") handleMessages(ex) else err(ex, 404, "not found") }
        s.createContext("/v1/call-in") { ex -> if (ex.requestURI.path == "/v1/call-in") handleCallIn(ex) else err(ex, 404, "not found") }
        s.createContext("/v1/chat") { ex -> if (ex.requestURI.path == "/v1/chat") handleChat(ex) else err(ex, 404, "not found") }
        s.createContext("/v1/chat/admin") { ex -> if (ex.requestURI.path == "/v1/chat/admin") handleChatAdmin(ex) else err(ex, 404, "not found") }
        s.createContext("/chat-admin") { ex ->
            if (ex.requestURI.path == "/chat-admin" && ex.requestMethod == "GET") chatAdminPage(ex)
            else err(ex, 404, "not found")
        }
        s.createContext("/live.mp3") { ex -> handleMp3(ex) }
        s.createContext("/hls/") { ex -> handleHls(ex) }
        s.createContext("/live") { ex -> if (ex.requestURI.path == "/live") handleLive(ex) else err(ex, 404, "not found") }
        // Root: landing page on the tunnel plane only, 404 everywhere else.
        s.createContext("/") { ex ->
            if (tunnel && ex.requestURI.path == "/" && ex.requestMethod == "GET") landing(ex)
            else err(ex, 404, "not found")
        }
    }

    /** The tunnel entry page: an open-in-app link and the address to paste
     *  into the app. It carries no secret; the passcode is still required. */
    private fun landing(ex: HttpExchange) {
        // Reflect the Host header only when it is a plain host[:port].
        val host = ex.requestHeaders.getFirst("Host")?.lowercase()
            ?.takeIf { it.matches(Regex("^[a-z0-9.-]{1,253}(:[0-9]{1,5})?$")) }
        // The Host value is only reflected after matching lowercase host characters, 1 to 253 of
        // them, with an optional port of up to 5 digits; anything else shows the page without a
        // link.
        val url = host?.let { "https://$it" }
        val name = landingEsc(stationLabel())
        val html = buildString {
            append("<!doctype html><html><head><meta charset=utf-8>")
            append("<meta name=viewport content=\"width=device-width,initial-scale=1\">")
            append("<title>").append(name).append("</title>")
            append("<style>")
            append("body{font-family:sans-serif;background:#111;color:#eee;padding:24px;max-width:520px;margin:auto}")
            append("a.b{display:block;background:#d4a017;color:#111;padding:16px;border-radius:12px;text-align:center;")
            append("font-weight:bold;text-decoration:none;font-size:20px}code{word-break:break-all;color:#d4a017}")
            append("</style></head><body>")
            append("<h2>").append(name).append(" is live</h2>")
            if (url != null) {
                append("<p><a class=b href=\"").append(landingEsc(TunnelUrl.appLink(url))).append("\">Open in the radio app</a></p>")
                append("<p>Or open the app, type your passcode, and paste this as <b>Host Internet address</b>:</p>")
                append("<p><code>").append(landingEsc(url)).append("</code></p>")
            }
            append("<p>Mobile data or any Wi-Fi works. Your passcode is still required.</p>")
            append("</body></html>")
        }.toByteArray()
        ex.responseHeaders.add("content-type", "text/html; charset=utf-8")
        ex.responseHeaders.add("cache-control", "no-store")
        ex.sendResponseHeaders(200, html.size.toLong())
        ex.responseBody.use { it.write(html) }
    }

    // '&' is replaced first so the entities produced by the later replacements are not escaped
    // again. Single quotes are left alone, as every attribute here uses double quotes.
    private fun landingEsc(t: String): String = t
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;")

    /**
     * Start the main and tunnel planes, then bind the extra LAN interfaces
     * on the main plane's port. A failed LAN bind is logged and skipped;
     * the main planes keep working.
     */
    fun start(lanAddrs: List<String> = if (cfg.lanListeners) Lan.addresses() else emptyList()): HostServer {
        server.start()
        publicServer?.start()
        for (a in lanAddrs) {
            runCatching {
                // LAN servers bind to the port the main plane actually got, which differs from
                // cfg.port when that is 0.
                val s = HttpServer.create(InetSocketAddress(a, port), 64)
                // LAN planes serve only the listener contexts, with no landing page.
                streamContexts(s, tunnel = false)
                s.executor = pool
                s.start()
                lanServers += s
            }.onFailure { log("LAN bind $a:$port failed: ${it.message}") }
        }
        return this
    }

    override fun close() {
        // closed is set first so a watchdog tick or healMain that is already running will not
        // re-open the port.
        closed = true
        // Persist the chat state before the ports close.
        runCatching { chat.flush() }
        // The watchdog stops before the servers, so it cannot heal the main plane while close is
        // taking it down.
        watchdog?.shutdownNow()
        lanServers.forEach { it.stop(0) }
        publicServer?.stop(0)
        server.stop(0)
    }

    /**
     * One probe of /health over 127.0.0.1: true when the main plane
     * answers 200 within [timeoutMs].
     */
    fun selfCheckOnce(timeoutMs: Int = 3000): Boolean = runCatching {
        val c = URL("http://127.0.0.1:$port/health").openConnection()
                as HttpURLConnection
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        c.useCaches = false
        // No keep-alive: every probe opens a fresh connection to the plane.
        c.setRequestProperty("Connection", "close")
        // Any exception, including a timeout, makes the probe return false.
        val ok = c.responseCode == 200
        runCatching { c.inputStream.close() }
        c.disconnect()
        ok
    }.getOrDefault(false)

    /**
     * Re-open the main plane server on the same port after it stopped
     * answering. Does nothing once [close] has run.
     */
    @Synchronized
    fun healMain(): Boolean {
        if (closed) return false
        // The bound port is read before stopping, and reused, so a main plane that started on port
        // 0 comes back on the same port.
        val p = port
        runCatching { server.stop(0) }
        // The port may still be held briefly; retry a bounded number of times.
        repeat(10) {
            // Each try builds a fresh server with only the main-plane contexts; LAN and tunnel
            // servers are left untouched.
            val s = runCatching { mainServer(p).also { it.start() } }.getOrNull()
            if (s != null) {
                server = s
                log("webhook port $p re-opened (127.0.0.1 self-check had failed)")
                return true
            }
            Thread.sleep(500)
        }
        log("webhook port $p could not be re-opened")
        return false
    }

    /**
     * Probe the main plane every [periodSec]s; heal after two consecutive
     * failed checks. Starts at most one watchdog.
     */
    fun startWatchdog(periodSec: Long = 20): HostServer {
        if (watchdog != null) return this
        // Only a loopback or wildcard main plane is healed.
        if (cfg.mainBindAddress !in setOf("127.0.0.1", "0.0.0.0")) return this
        // fails is read and written only on the single watchdog thread, so it needs no locking.
        var fails = 0
        watchdog = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "arz-webhook-watch").apply { isDaemon = true }
        }.also {
            // The first probe runs one period after start. With the default 20 s, two failed
            // probes mean a heal no sooner than about 40 s after the socket stops answering.
            it.scheduleWithFixedDelay({
                runCatching {
                    if (selfCheckOnce()) fails = 0
                    else if (++fails >= 2) { fails = 0; healMain() }
                }
            }, periodSec, periodSec, TimeUnit.SECONDS)
        }
        return this
    }

    // Pairs without '=' are dropped, '+' decodes to a space, and a later duplicate key wins.
    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "")
        .split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to
            URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun passcode(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("X-ARZ-Passcode") ?: query(ex)["p"]

    /**
     * Key for the guess blocker. Tunnel requests arrive from loopback, so on
     * the tunnel plane the client IP supplied by Cloudflare is used instead,
     * prefixed so it cannot collide with a LAN address key.
     */
    private fun clientIp(ex: HttpExchange): String {
        val ip = ex.remoteAddress.address.hostAddress
        // Both conditions are needed: the request must arrive on the tunnel port and come from
        // loopback before the forwarded client IP is believed.
        val viaTunnel = publicServer != null && ex.localAddress.port == publicPort &&
                ex.remoteAddress.address.isLoopbackAddress
        return if (viaTunnel) {
            // The header is trimmed and capped at 64 characters so the blocker key stays bounded;
            // a missing or empty header falls back to the loopback address.
            ex.requestHeaders.getFirst("Cf-Connecting-Ip")?.trim()?.take(64)
                ?.takeIf { it.isNotEmpty() }?.let { "inet:$it" } ?: ip
        } else ip
    }

    /** Passcode gate + guess blocker. */
    private fun allowed(ex: HttpExchange, p: String? = passcode(ex)): Boolean {
        // The block check runs before the passcode check, so a blocked client gets 429 even with a
        // correct passcode and cannot keep testing guesses.
        val ip = clientIp(ex)
        if (guessLimiter.blocked(ip)) {
            err(ex, 429, "too many wrong passcodes, try again later")
            return false
        }
        if (!verifier.check(p)) {
            guessLimiter.fail(ip)
            err(ex, 401, "bad passcode"); return false
        }
        presence.seen(p)
        return true
    }

    private fun json(ex: HttpExchange, code: Int, body: JsonElement) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun err(ex: HttpExchange, code: Int, msg: String) =
        json(ex, code, buildJsonObject { put("ok", false); put("error", msg) })

    /**
     * Hardened webhook:
     *  - POST only                      - else 405
     *  - source is loopback only        - else 403
     *  - constant-time token compare    - else 401
     *  - 8 KiB body cap                 - else 413
     *  - always Connection: close
     */
    private fun handleSignal(ex: HttpExchange) {
        // Set first so that every answer, errors included, carries Connection: close.
        ex.responseHeaders.set("Connection", "close")
        var announced: Pair<Signal, Boolean>? = null
        try {
            // The body is read before any early answer. Reading 8193 bytes, one over the 8 KiB
            // cap, lets the size check below recognize an oversized body.
            val body = runCatching { ex.requestBody.readNBytes(8193) }.getOrDefault(ByteArray(0))

            if (ex.requestMethod != "POST") {
                err(ex, 405, "POST only"); return
            }
            // Loopback is checked on the address itself, and a request that
            // carries proxy headers does not count as local - unless the
            // owner chose to allow remote webhooks.
            if (!cfg.allowRemoteWebhook &&
                (!ex.remoteAddress.address.isLoopbackAddress || forwarded(ex))
            ) { err(ex, 403, "webhook accepted from this machine only"); return }
            // The token is checked before the size, so a caller without the token gets 401 and
            // learns nothing about the size limit.
            val token = ex.requestHeaders.getFirst("X-ARZ-Token") ?: query(ex)["token"]
            // MessageDigest.isEqual does not stop at the first differing byte, so response time
            // does not reveal how much of the token matched.
            if (token == null || !MessageDigest.isEqual(
                    token.toByteArray(), cfg.webhookToken.toByteArray())
            ) { err(ex, 401, "bad token"); return }
            if (body.size > 8192) { err(ex, 413, "too large"); return }
            val sig = try {
                SignalParser.parse(String(body))
            } catch (e: SignalParseException) {
                err(ex, 400, e.message ?: "bad signal"); return
            }
            val accepted = signals.submit(sig)
            announced = sig to accepted
            // A new signal answers 202 and a repeat answers 200 with "duplicate": true, so the
            // sender can tell them apart without a failure.
            json(ex, if (accepted) 202 else 200,
                buildJsonObject { put("ok", true); put("id", sig.id); put("duplicate", !accepted) })
        } catch (e: Exception) {
            // Whatever breaks here, the caller still gets a status.
            runCatching { err(ex, 500, "host error") }
        } finally {
            runCatching { ex.close() }
            // Logging happens after the exchange is closed, so the log sink never delays the
            // reply.
            announced?.let { (sig, accepted) ->
                runCatching { log("signal ${sig.symbol} ${sig.action} ${if (accepted) "announced" else "duplicate"}") }
            }
        }
    }

    /** A loopback request carrying proxy headers came through a proxy
     *  (tunnel, local relay) and is not treated as local. */
    private fun forwarded(ex: HttpExchange): Boolean =
        PROXY_HEADERS.any { ex.requestHeaders.containsKey(it) }

    private fun handleLanguages(ex: HttpExchange) {
        if (!allowed(ex)) return
        val counts = channels.listenerCounts()
        val active = channels.activeLanguages()
        json(ex, 200, buildJsonObject {
            put("ok", true)
            put("station", stationLabel())
            put("default", channels.resolve(null))
            putJsonArray("languages") {
                for (l in channels.enabledLanguages()) addJsonObject {
                    put("code", l)
                    put("name", LANG_NAMES[l] ?: l)
                    put("active", l in active)
                    // A channel with no count entry reports 0 listeners, and a code without a
                    // known name reports the code itself.
                    put("listeners", counts[l] ?: 0)
                }
            }
        })
    }

    /** Resolve the requested channel; answers 404 when it is not enabled. */
    private fun lang(ex: HttpExchange): String? {
        val l = channels.resolve(query(ex)["lang"])
        if (l == null) err(ex, 404, "language not enabled")
        return l
    }

    private fun handleList(ex: HttpExchange) {
        if (!allowed(ex)) return
        // ?lang= filters the history to one language; absent = all signals.
        val l = query(ex)["lang"]?.lowercase()
        json(ex, 200, buildJsonObject {
            put("ok", true)
            put("station", stationLabel())
            put("announcerLanguage", cfg.onAirLanguage)
            putJsonArray("signals") {
                for (a in signals.recent(lang = l)) addJsonObject {
                    put("id", a.signal.id); put("symbol", a.signal.symbol)
                    put("action", a.signal.action); a.signal.price?.let { put("price", it) }
                    a.signal.sl?.let { put("sl", it) }
                    putJsonArray("tp") { a.signal.tp.forEach { add(it) } }
                    put("lang", a.lang); put("text", a.text); put("at", a.at)
                }
            }
        })
    }

    /** Newest signal for the ?lang= channel if it is newer than the
     *  poller's ?since= cursor, with its announcement text. */
    private fun handleLatest(ex: HttpExchange) {
        if (!allowed(ex)) return
        val l = channels.resolve(query(ex)["lang"])
            ?: run { err(ex, 404, "language not enabled"); return }
        // A missing or unparsable cursor is 0, so any signal newer than 0 is returned.
        val since = query(ex)["since"]?.toLongOrNull() ?: 0L
        val a = signals.recent(n = 1, lang = l).firstOrNull()?.takeIf { it.at > since }
        ex.responseHeaders.add("cache-control", "no-store")
        json(ex, 200, buildJsonObject {
            put("ok", true)
            put("lang", l)
            if (a == null) put("signal", JsonNull)
            else putJsonObject("signal") {
                put("id", a.signal.id); put("symbol", a.signal.symbol)
                put("action", a.signal.action); a.signal.price?.let { put("price", it) }
                a.signal.sl?.let { put("sl", it) }
                putJsonArray("tp") { a.signal.tp.forEach { add(it) } }
                put("lang", a.lang); put("text", a.text); put("at", a.at)
            }
        })
    }

    /**
     * Ads for the client's "ads" block. Files resolve here via
     * /v1/ads/file/.
     */
    private fun handleAds(ex: HttpExchange) {
        if (!allowed(ex)) return
        val c = liveConfig()
        // Per-slot spots configured by the station take precedence.
        if (c.adSpots.isNotEmpty()) {
            // A blank ads source is reported as "local".
            json(ex, 200, Ads.spotsToJson(c.adsSource.ifBlank { "local" }, c.adSpots, adsDir)); return
        }
        // This local pool is the ad list; it shadows the thread-pool field.
        val pool = if (c.ads.isNotEmpty()) c.ads else Ads.folder(adsDir)
        json(ex, 200, Ads.toJson(Ads.pick(pool, c.defaultAds, adsDir)))
    }

    /** The message inbox for the presented passcode: broadcasts plus this
     *  passcode's own messages. */
    private fun handleMessages(ex: HttpExchange) {
        val p = passcode(ex)
        if (!allowed(ex, p)) return
        val mine = presence.passcodeOf(p, liveConfig().passcodes)?.id
        ex.responseHeaders.add("cache-control", "no-store")
        json(ex, 200, buildJsonObject {
            put("ok", true)
            putJsonArray("messages") {
                for (m in messages.forPasscode(mine)) addJsonObject {
                    put("id", m.id); put("from", m.fromName)
                    m.title?.let { put("title", it) }; put("text", m.text); put("at", m.at)
                }
            }
        })
    }

    /** Queue a listener's call-in voice note. The body is the raw audio;
     *  the listener's id and name come from the passcode record when there
     *  is one. */
    private fun handleCallIn(ex: HttpExchange) {
        val p = passcode(ex)
        // The method is checked before the passcode gate, so a wrong method is never charged as a
        // wrong guess.
        if (ex.requestMethod != "POST") { err(ex, 405, "POST only"); return }
        if (!allowed(ex, p)) return
        // Reading one byte over the cap detects an oversized body.
        val body = runCatching {
            ex.requestBody.readNBytes(CallInQueue.MAX_BYTES + 1)
        }.getOrDefault(ByteArray(0))
        if (body.size > CallInQueue.MAX_BYTES) { err(ex, 413, "too large"); return }
        // A listener matching no record is keyed by a hash of the
        // normalized passcode; the raw passcode is never used as the id.
        val rec = presence.passcodeOf(p, liveConfig().passcodes)
        // The id is "x" plus the first 9 characters of the hash of "arz:" and the normalized
        // passcode. chatUser derives it the same way, so one listener keeps the same id in
        // call-ins and chat; both places must change together.
        val id = rec?.id ?: run {
            val canon = p?.let { PasscodeFormat.normalize(it) } ?: ""
            "x" + sha256("arz:$canon").take(9)
        }
        // The record's label wins; the X-ARZ-Name header only names
        // listeners without one.
        val name = rec?.label?.takeIf { it.isNotBlank() }
            ?: ex.requestHeaders.getFirst("X-ARZ-Name")?.let { CallInQueue.sanitizeName(it) }
            ?: "Listener"
        val lang = CallInQueue.normalizeLang(
            ex.requestHeaders.getFirst("X-ARZ-Lang") ?: query(ex)["lang"])
        val dur = (ex.requestHeaders.getFirst("X-ARZ-Duration-Ms") ?: query(ex)["duration"])
            ?.toLongOrNull() ?: 0L
        val ct = ex.requestHeaders.getFirst("Content-Type")
        // Optional announcer channel, kept only when it is a known language.
        val channel = (ex.requestHeaders.getFirst("X-ARZ-Channel") ?: query(ex)["channel"])
            ?.lowercase()?.takeIf { it in Announcer.languages }
        val r = callIns.add(body, ct, id, name, lang, dur, channel)
        when (r) {
            is CallInAdd.Ok -> {
                val qmsg = "call-in queued ${r.item.id} from ${r.item.listenerName} (${r.item.language}, ${r.item.durationMs} ms), #${r.position} waiting"
                log(qmsg)
                // Also append to the call-in log file.
                CallInFileLog.append(callIns.dir.parentFile ?: callIns.dir, qmsg)
                json(ex, 200, buildJsonObject { put("ok", true); put("id", r.item.id)
                    put("position", r.position) })
            }
            is CallInAdd.Rejected -> err(ex, r.code, r.error)
        }
    }

    /** Who is asking to chat: the local passcode record owns the id and
     *  label. Without a record the id is a hash of the normalized
     *  passcode. */
    private fun chatUser(ex: HttpExchange, p: String?, name: String?): ChatUser {
        val rec = presence.passcodeOf(p, liveConfig().passcodes)
        val id = rec?.id ?: run {
            val canon = p?.let { PasscodeFormat.normalize(it) } ?: ""
            "x" + sha256("arz:$canon").take(9)
        }
        return chat.touch(id, rec?.label ?: "", name)
    }

    /** Listener chat. GET reads the feed (anything newer than ?since=), POST
     *  sends a post. Responses depend on who is asking, so they are never
     *  cached. */
    private fun handleChat(ex: HttpExchange) {
        val p = passcode(ex)
        if (!allowed(ex, p)) return
        ex.responseHeaders.add("cache-control", "no-store")
        when (ex.requestMethod) {
            "GET" -> {
                val me = chatUser(ex, p, query(ex)["name"])
                if (me.removed) { err(ex, 403, "removed"); return }
                val since = query(ex)["since"]?.toLongOrNull() ?: 0L
                json(ex, 200, ChatHttp.listenerFeed(chat, stationLabel(), me, since))
            }
            "POST" -> {
                val body = readBody(ex, 4096)
                    ?: run { err(ex, 413, "too large"); return }
                val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
                    ?: run { err(ex, 400, "bad json"); return }
                // Identity comes from the presented passcode; the body only
                // supplies a display name.
                val me = chatUser(
                    ex, p,
                    obj["name"]?.jsonPrimitive?.contentOrNull)
                val text = obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: ""
                // A missing or non-boolean "private" field counts as false.
                val priv = obj["private"]?.jsonPrimitive
                    ?.booleanOrNull == true
                val (code, reply) = ChatHttp.result(chat.post(me.id, text, priv))
                json(ex, code, reply)
            }
            else -> err(ex, 405, "GET or POST")
        }
    }

    private fun readBody(ex: HttpExchange, max: Int): String? {
        // A failed read yields an empty body; null means only that the body was over max bytes.
        val b = runCatching { ex.requestBody.readNBytes(max + 1) }.getOrDefault(ByteArray(0))
        if (b.size > max) return null
        return String(b, Charsets.UTF_8)
    }

    /** Chat moderation with the admin key in X-ARZ-Admin. A wrong key is
     *  charged to the same guess blocker as a wrong passcode. */
    private fun handleChatAdmin(ex: HttpExchange) {
        ex.responseHeaders.add("cache-control", "no-store")
        val ip = clientIp(ex)
        // Admin keys share the blocker, and its client key, with passcodes, so wrong guesses of
        // either kind add up.
        if (guessLimiter.blocked(ip)) {
            err(ex, 429, "too many wrong keys, try again later"); return
        }
        // Sending no X-ARZ-Admin header counts as a wrong key.
        if (!chat.checkAdmin(ex.requestHeaders.getFirst("X-ARZ-Admin"))) {
            guessLimiter.fail(ip); err(ex, 401, "wrong admin key"); return
        }
        when (ex.requestMethod) {
            "GET" -> {
                val since = query(ex)["since"]?.toLongOrNull() ?: 0L
                json(ex, 200,
                    ChatHttp.adminFeed(chat, stationLabel(), since))
            }
            "POST" -> {
                val body = readBody(ex, 4096)
                    ?: run { err(ex, 413, "too large"); return }
                val (code, reply) = ChatHttp.adminAction(chat, body, stationLabel())
                json(ex, code, reply)
            }
            else -> err(ex, 405, "GET or POST")
        }
    }

    /** The chat admin page. Its data requests go to /v1/chat/admin, which
     *  checks the admin key. */
    private fun chatAdminPage(ex: HttpExchange) {
        // The page carries no key and needs none to load; frame embedding is denied.
        val b = ChatHttp.adminPage(stationLabel()).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("content-type", "text/html; charset=utf-8")
        ex.responseHeaders.add("cache-control", "no-store")
        ex.responseHeaders.add("x-frame-options", "DENY")
        ex.responseHeaders.add("referrer-policy", "no-referrer")
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun handleAdFile(ex: HttpExchange) {
        if (!allowed(ex)) return
        val name = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/v1/ads/file/"), "UTF-8")
        val dir = adsDir
        if (dir == null) { err(ex, 404, "no ads folder"); return }
        val f = File(dir, name)
        // safeName is checked before isFile, so an unsafe name is rejected without the file system
        // being touched. The name is decoded from the raw path, so %2F arrives here as '/'.
        if (!Ads.safeName(name) || !f.isFile) { err(ex, 404, "not found"); return }
        // Range support: `bytes=N-`, `bytes=N-M` and suffix `bytes=-N`;
        // an unsatisfiable range answers 416.
        val len = f.length()
        val range = ex.requestHeaders.getFirst("Range")?.let {
            // find takes the first range only; a multi-range request is served as that single
            // range.
            Regex("""bytes=(\d*)-(\d*)""").find(it)
        }
        var start = 0L; var end = len - 1
        if (range != null) {
            val (a, b) = range.destructured
            // Worked example with len = 1000: "bytes=100-" gives 100..999; "bytes=100-199" gives
            // 100..199; an end past 999 is clamped to 999.
            if (a.isNotEmpty()) { start = a.toLong(); if (b.isNotEmpty()) end = b.toLong().coerceAtMost(len - 1) }
            else if (b.isNotEmpty()) start = (len - b.toLong()).coerceAtLeast(0)
            // With len = 1000, "bytes=1000-" lands here. Any range on an empty file also lands
            // here, because start 0 is not below len 0.
            if (start >= len || start > end) {
                ex.responseHeaders.add("content-range", "bytes */$len")
                // A length of -1 tells HttpServer there is no body.
                ex.sendResponseHeaders(416, -1)
                ex.close()
                return
            }
        }
        ex.responseHeaders.add("content-type", Ads.contentType(name))
        ex.responseHeaders.add("accept-ranges", "bytes")
        // private: the file is served behind a passcode, so shared caches
        // must not keep it.
        ex.responseHeaders.add("cache-control", "private, max-age=86400")
        // Inclusive byte count: 100..199 gives n = 100.
        val n = end - start + 1
        if (range != null) ex.responseHeaders.add("content-range", "bytes $start-$end/$len")
        try {
            ex.sendResponseHeaders(if (range != null) 206 else 200, n)
            FileInputStream(f).use { inp ->
                inp.skip(start)
                ex.responseBody.use { out ->
                    val buf = ByteArray(65536); var left = n
                    while (left > 0) {
                        val r = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        if (r < 0) break
                        out.write(buf, 0, r)
                        left -= r
                    }
                }
            }
        } catch (_: IOException) {
            // Listener dropped the download mid-send.
        } finally { ex.close() }
    }

    /** Live MP3 stream of one channel (broadcast fan-out). */
    private fun handleMp3(ex: HttpExchange) {
        if (!encodedOutputs) { err(ex, 404, "MP3 output off (install FFmpeg)"); return }
        if (!allowed(ex)) return
        val lang = lang(ex) ?: return
        // The slot is taken before the channel and both are returned on every path, including the
        // early return when there is no encoder.
        if (!slots.tryAcquire()) { err(ex, 429, "listener limit reached"); return }
        val ch = channels.acquire(lang)
        val enc = channels.encoder(ch)
        if (enc == null) {
            channels.release(ch); slots.release()
            err(ex, 404, "MP3 output off (install FFmpeg)"); return
        }
        val q = enc.subscribeMp3()
        log("mp3 listener joined")
        try {
            ex.responseHeaders.add("content-type", "audio/mpeg")
            ex.responseHeaders.add("cache-control", "no-store")
            IcyInfo.headers(stationLabel()).forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val icy = IcyMetaOutputStream.wanted(ex.requestHeaders.getFirst("Icy-MetaData"))
            // Players use this value to find the metadata blocks, so it has to agree with the
            // spacing the ICY stream writes.
            if (icy) ex.responseHeaders.add("icy-metaint", IcyMetaOutputStream.DEFAULT_INTERVAL.toString())
            // A length of 0 makes HttpServer send a chunked, open-ended body.
            ex.sendResponseHeaders(200, 0)
            val sink: OutputStream = if (icy)
                IcyMetaOutputStream(ex.responseBody, title = ::streamTitle) else ex.responseBody
            sink.use { out ->
                while (true) {
                    // Five seconds with no chunk ends the stream; the finally block then releases
                    // the subscription, channel and slot.
                    val chunk = q.poll(5, TimeUnit.SECONDS) ?: break
                    out.write(chunk); out.flush()
                }
            }
        } catch (_: IOException) {
        } finally {
            enc.unsubscribeMp3(q)
            channels.release(ch); slots.release()
            log("mp3 listener left")
            ex.close()
        }
    }

    /** HLS playlist and segments of one channel. */
    private fun handleHls(ex: HttpExchange) {
        if (!encodedOutputs) { err(ex, 404, "HLS output off (install FFmpeg)"); return }
        // The playlist re-embeds the presented passcode and the channel into
        // its segment URLs, so every segment request passes the same gate.
        val p = passcode(ex)
        if (!allowed(ex, p)) return
        val lang = lang(ex) ?: return
        // HLS uses touch, not acquire, and takes no listener slot, so the listener limit does not
        // cover playlist or segment requests.
        val enc = channels.encoder(channels.touch(lang))
        if (enc == null) { err(ex, 404, "HLS output off (install FFmpeg)"); return }
        val name = ex.requestURI.path.removePrefix("/hls/")
        // The playlist's "?p=" is rewritten to "?lang=<code>&p=", so segment URLs carry both the
        // channel and the passcode.
        val (type, body) = if (name == "index.m3u8") "application/vnd.apple.mpegurl" to
            enc.playlist()?.let { Hls.withPasscode(it, p!!).replace("?p=", "?lang=$lang&p=").toByteArray() }
        else "video/mp2t" to enc.segment(name)
        if (body == null) { err(ex, 404, "not ready"); return }
        ex.responseHeaders.add("content-type", type)
        ex.responseHeaders.add("cache-control", "no-store")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** Live stream of one channel's announcer (endless WAV, chunked,
     *  broadcast fan-out - one feed serves any number of listeners).
     *  ?music= picks the music level; 0 means announcements only. */
    private fun handleLive(ex: HttpExchange) {
        if (!allowed(ex)) return
        val lang = lang(ex) ?: return
        if (!slots.tryAcquire()) { err(ex, 429, "listener limit reached"); return }
        val ch = channels.acquire(lang)
        val level = MusicLevel.parse(query(ex)["music"])
        // Level 0 pauses music; level 100 is left out of the join log.
        val speechOnly = level == 0
        val q = ch.broadcaster.subscribe(level)
        log("listener joined [$lang${when {
            speechOnly -> ", music paused - announcements only"
            level != 100 -> ", music $level%"
            else -> ""
        }}] (${channels.totalListeners()}/${cfg.maxListeners})")
        try {
            ex.responseHeaders.add("content-type", "audio/wav")
            ex.responseHeaders.add("cache-control", "no-store")
            IcyInfo.headers(stationLabel()).forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val icy = IcyMetaOutputStream.wanted(ex.requestHeaders.getFirst("Icy-MetaData"))
            if (icy) ex.responseHeaders.add("icy-metaint", IcyMetaOutputStream.DEFAULT_INTERVAL.toString())
            ex.sendResponseHeaders(200, 0)    // chunked, open-ended
            // With ICY on, the WAV header also goes through the metadata
            // stream so the metaint byte count starts at the first byte.
            val sink: OutputStream = if (icy)
                IcyMetaOutputStream(ex.responseBody, title = ::streamTitle)
            else ex.responseBody
            sink.use { out ->
                out.write(Audio.streamingWavHeader())
                out.flush()
                while (true) {
                    val chunk = q.poll(5, TimeUnit.SECONDS) ?: break
                    out.write(chunk)
                    out.flush()
                }
            }
        } catch (_: IOException) {
            // dropped connection: normal
        } finally {
            ch.broadcaster.unsubscribe(q)
            channels.release(ch)
            slots.release()
            log("listener left [$lang]")
            ex.close()
        }
    }

    companion object {
        /** Headers showing that a request came through a proxy. */
        val PROXY_HEADERS = listOf(
            "Cf-Connecting-Ip", "Cf-Ray", "Cdn-Loop", "X-Forwarded-For", "Forwarded", "X-Real-Ip",
        )
    }
}
