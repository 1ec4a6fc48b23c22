/*
 * Drives the station runtime end to end over real HTTP and UDP on OS-assigned ports, using a temp
 * station.json that holds a webhook token, one passcode hash, three languages and an announcement
 * volume. Each test gets its HostRuntime through runtime(), which adds it to open, so tearDown
 * closes everything even when an assertion fails first. The helpers conn, call and signal wrap
 * HttpURLConnection, until polls a condition, and heard scans a live WAV stream for sustained
 * sound. The tests cover going live, listening, the signal webhook, stats, messages, UDP discovery
 * and the limits.
 */
package com.zenvovan.fm.host

import java.io.File
import java.io.InputStream
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Issue 3: the Station tab's runtime, through real HTTP on free ports with a temp station.json. */
class StationTest {
    private val dir: File = Files.createTempDirectory("station").toFile()
    private val f = File(dir, "station.json")
    private val home = System.getProperty("user.home")
    /**
     * tearDown closes these in reverse order of creation, and runCatching keeps one failing close
     * from skipping the rest.
     */
    private val open = mutableListOf<AutoCloseable>()

    @BeforeTest fun setUp() {
        System.setProperty("user.home", dir.path)
        // Port 0 lets the server take any free port, which tests read back from server.port; only
        // the SHA-256 of letmein is stored, and tests send the plain letmein as p.
        StationConfig.save(StationConfig(
            name = "Test Station", port = 0, internetPublish = false, addressRelay = "",
            webhookToken = "tok", passcodeHashes = listOf(sha256("letmein")),
            enabledLanguages = listOf("en", "ur", "hi"), announcementVolumePercent = 90,
        ), f)
    }

    @AfterTest fun tearDown() {
        open.reversed().forEach { runCatching { it.close() } }
        System.setProperty("user.home", home)
        dir.deleteRecursively()
    }

    /**
     * welcome becomes stationWelcome, and only the welcome test turns it on; mDNS stays off in
     * every runtime built here.
     */
    private fun runtime(cfg: StationConfig = StationConfig.load(f), welcome: Boolean = false) =
        HostRuntime(cfg, defaultTts(), configFile = f, mdnsEnabled = false, stationWelcome = welcome)
            .also { open += it }

    private fun conn(port: Int, path: String, method: String = "GET", body: String? = null,
                     headers: Map<String, String> = emptyMap()): HttpURLConnection =
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
            // The timeouts bound each request, so a server that hangs fails the test instead of
            // blocking it.
            requestMethod = method; connectTimeout = 3000; readTimeout = 5000
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            if (body != null) { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        }

    private fun call(port: Int, path: String, method: String = "GET", body: String? = null,
                     headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val c = conn(port, path, method, body, headers)
        val code = c.responseCode
        // For a status of 400 or more, the body is read from errorStream, which can be null when
        // there is no body; the text is then empty.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: ""
        return code to text
    }

    /**
     * A null token sends no X-ARZ-Token header at all, which is a different case from sending a
     * wrong token.
     */
    private fun signal(port: Int, body: String, token: String? = "tok") =
        call(port, "/v1/signal", "POST", body, if (token == null) emptyMap() else mapOf("X-ARZ-Token" to token))

    private fun until(ms: Long = 5000, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Polls every 50 ms, then checks once more after the deadline, so a condition that turns
        // true right at the end still counts.
        while (System.currentTimeMillis() < end) { if (ok()) return true; Thread.sleep(50) }
        return ok()
    }

    /**
     * True only when the connect fails with ConnectException, meaning nothing listens on the port;
     * a successful connect or any other error gives false.
     */
    private fun refused(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException

    // ---- job 1: Go live / Stop ----

    @Test
    fun goLiveWiresTheWindowAndStopFreesThePort() {
        val app = HostApp(f)
        app.goLive()
        val rt = assertNotNull(app.runtime)
        // Registered so that tearDown stops the app even if an assertion below fails first.
        open += AutoCloseable { app.stop() }
        val port = rt.server.port
        // After goLive, AnnouncementLevel carries the configured announcementVolumePercent of 90.
        assertEquals(90, AnnouncementLevel.percent)
        assertTrue(call(port, "/health").second.contains("\"station\":\"Test Station\""))
        assertEquals(202, signal(port, """{"id":"w1","symbol":"XAUUSD","action":"buy","price":2385.4}""").first)
        // server.log reaches the window's activity log, which is changed and read on the UI thread.
        fun logged() = mutableListOf<String>().also { l -> SwingUtilities.invokeAndWait { l += app.logs } }
        assertTrue(until { logged().any { "signal XAUUSD BUY announced" in it } }, logged().toString())
        app.stop()
        // After stop, runtime is cleared and the port refuses connections, so the server really
        // let go of it.
        assertNull(app.runtime)
        assertTrue(refused(port))
    }

    // ---- job 2: Listen ----

    @Test
    fun listenersGetHealthNowPlayingLanguagesAndTheLiveWav() {
        val port = runtime().server.port
        val (hc, health) = call(port, "/health")
        assertEquals(200, hc)
        assertTrue(health.contains("\"ok\":true"))
        assertTrue(call(port, "/v1/now-playing").second.contains("\"mp3\":\"/live.mp3\""))
        val (lc, langs) = call(port, "/v1/languages?p=letmein")
        assertEquals(200, lc)
        listOf("en", "ur", "hi").forEach { assertTrue(langs.contains("\"code\":\"$it\""), langs) }
        assertEquals(401, call(port, "/v1/languages?p=nope").first)
        // With no passcode the reply is 401 even for a known language; with the right passcode an
        // unknown language like fr gives 404.
        assertEquals(401, call(port, "/live?lang=en").first)
        assertEquals(404, call(port, "/live?lang=fr&p=letmein").first)
        val c = conn(port, "/live?lang=en&p=letmein")
        assertEquals(200, c.responseCode)
        assertEquals("audio/wav", c.contentType)
        val head = c.inputStream.readNBytes(44)
        assertEquals("RIFF", String(head, 0, 4))
        // Bytes 24 to 27 of the 44-byte WAV header hold the little-endian sample rate, so the
        // stream runs at 22050 Hz.
        assertEquals(22050, ByteBuffer.wrap(head, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        c.disconnect()
    }

    @Test
    fun mp3ListenersGetMp3FramesThroughFfmpeg() {
        val port = runtime().server.port
        val c = conn(port, "/live.mp3?lang=en&p=letmein")
        assertEquals(200, c.responseCode)
        assertEquals("audio/mpeg", c.contentType)
        val b = c.inputStream.readNBytes(2048)
        c.disconnect()
        // An MP3 frame starts with 0xFF followed by a byte whose top three bits are set, which
        // together make the 11 sync bits.
        assertTrue((0 until b.size - 1).any { b[it] == 0xFF.toByte() && (b[it + 1].toInt() and 0xE0) == 0xE0 },
            "no MP3 frame sync in ${b.size} bytes")
    }

    // ---- job 3: signals on air ----

    @Test
    fun aPostedSignalIsSpokenOnEveryChannelAndListed() {
        val rt = runtime()
        val port = rt.server.port
        // The streams are opened before the signal is posted, so all three channels are active
        // when it arrives, as the next assertion checks.
        val streams = listOf("en", "ur", "hi").associateWith { conn(port, "/live?lang=$it&p=letmein") }
        streams.values.forEach { assertEquals(200, it.responseCode) }
        assertEquals(setOf("en", "ur", "hi"), rt.channels.activeLanguages().toSet())
        val body = """{"id":"s1","symbol":"XAUUSD","action":"buy","price":2385.4,"sl":2380,"tp":[2390,2395]}"""
        val (code, reply) = signal(port, body)
        assertEquals(202, code)
        assertTrue(reply.contains("\"duplicate\":false"))
        // One thread per stream lets all three channels be read at the same time, each for up to
        // heard's default wait.
        val pool = Executors.newFixedThreadPool(3)
        try {
            val loud = streams.mapValues { (_, c) -> pool.submit(Callable { heard(c.inputStream) }) }
            loud.forEach { (l, v) -> assertTrue(v.get(), "no speech on $l") }
        } finally { pool.shutdownNow(); streams.values.forEach { it.disconnect() } }
        val list = call(port, "/v1/signals?p=letmein").second
        // The list keeps one entry per language for s1, so its id appears three times.
        assertEquals(3, Regex("\"id\":\"s1\"").findAll(list).count())
        // Urdu and Hindi prices go through SpokenNumber.
        assertTrue(list.contains("2385 اعشاریہ 4"), list)
        assertTrue(list.contains("2385 दशमलव 4"), list)
        assertTrue(call(port, "/v1/signals/latest?lang=hi&p=letmein").second.contains("\"id\":\"s1\""))
        // Posting the same id again gives 200 with duplicate true, instead of 202.
        val (again, dup) = signal(port, body)
        assertEquals(200, again)
        assertTrue(dup.contains("\"duplicate\":true"))
    }

    // ---- job 4: around it ----

    @Test
    fun aStartingChannelWelcomesTheListener() {
        val port = runtime(welcome = true).server.port
        val c = conn(port, "/live?lang=ur&p=letmein")
        // The ur stream has to carry sound within 8 seconds with no signal posted, so the sound
        // heard is the welcome.
        try { assertTrue(heard(c.inputStream, 8000)) } finally { c.disconnect() }
    }

    @Test
    fun statsAndDiagnosticsAnswerThisPcAndStatsAreKept() {
        val rt = runtime()
        val port = rt.server.port
        // Worked case: the totals are 3 and then 4, so peak is 4 and listenerMinutes is 3 + 4 = 7.
        // Per language across the two samples, en is 2+1, ur is 0+2 and hi is 1+1.
        rt.stats.sample(mapOf("en" to 2, "ur" to 0, "hi" to 1))
        rt.stats.sample(mapOf("en" to 1, "ur" to 2, "hi" to 1))
        val stats = call(port, "/v1/stats").second
        assertTrue(stats.contains("\"peak\":4"), stats)
        assertTrue(stats.contains("\"listenerMinutes\":7"), stats)
        // Joins are rises per language: 2 + 1, then 2 more on ur.
        assertTrue(stats.contains("\"joins\":5"), stats)
        val diag = call(port, "/v1/diagnostics").second
        assertTrue(diag.contains("languages: en, ur, hi"), diag)
        assertTrue(diag.contains("stats: today peak 4"), diag)
        // Closing the runtime writes the stats to a file beside station.json, and a new
        // ListenerStats reads them back from there.
        rt.close()
        val kept = ListenerStats(ListenerStats.fileBeside(f)).day()
        assertEquals(4, kept.peak)
        assertEquals(mapOf("en" to 3L, "ur" to 2L, "hi" to 2L), kept.byLanguage)
    }

    @Test
    fun messagesReachTheirListenersAndPresenceNamesThem() {
        val short = PasscodeFormat.newShortId()
        val code = PasscodeFormat.newCode(short)
        val salt = PasscodeCrypto.salt()
        // The record stores a salt and the hash of the normalized code, so the raw code is sent
        // only in the request.
        val rec = HostPasscode("p1", "Ann", salt = salt, hash = PasscodeCrypto.hash(PasscodeFormat.normalize(code), salt))
        StationConfig.save(StationConfig.load(f).copy(hostShortId = short, passcodes = listOf(rec)), f)
        val rt = runtime()
        rt.server.messages.add(listOf(
            ListenerMessage("m1", "Ops", null, "to all", 1), ListenerMessage("m2", "Ops", "hi", "to Ann", 2, listOf("p1")),
            ListenerMessage("m3", "Ops", null, "to Bob", 3, listOf("p2")), ListenerMessage("m1", "Ops", null, "to all", 1)))
        // For p1's code, the inbox keeps m2 (addressed to p1) and m1 (addressed to all, with a
        // null recipient list), newest first by the fifth field. It drops m3, which is addressed
        // to p2, and the repeated m1.
        val (c, inbox) = call(rt.server.port, "/v1/messages?p=$code")
        assertEquals(200, c)
        assertEquals(listOf("m2", "m1"), Regex("\"id\":\"(m\\d)\"").findAll(inbox).map { it.groupValues[1] }.toList())
        // The inbox fetch with p1's code is enough for presence to list p1 as online within the 60
        // s window, under its stored label.
        assertEquals(listOf("p1" to "Ann"), rt.server.presence.online(listOf(rec), 60_000).map { it.id to it.label })
    }

    @Test
    fun lanListenersFindTheStationOverUdp() {
        // Binding port 0 and closing the socket again yields a UDP port that was free a moment
        // ago.
        val udp = DatagramSocket(0).use { it.localPort }
        val rt = HostRuntime(StationConfig.load(f), defaultTts(), lanAddrs = listOf("127.0.0.2"), configFile = f,
            udpPort = udp, mdnsEnabled = false).also { open += it }
        // lanAddrs decides the host part of lanUrls, and the HTTP port is added to it.
        assertEquals(listOf("http://127.0.0.2:${rt.server.port}"), rt.lanUrls)
        DatagramSocket().use { s ->
            s.soTimeout = 3000
            val ask = "ARZFM_DISCOVER_V1".toByteArray()
            s.send(DatagramPacket(ask, ask.size, InetAddress.getByName("127.0.0.1"), udp))
            val p = DatagramPacket(ByteArray(512), 512).also { s.receive(it) }
            val reply = String(p.data, 0, p.length)
            assertTrue(reply.contains("\"port\":${rt.server.port}") && reply.contains("\"langs\":\"en,ur,hi\""), reply)
        }
    }

    // ---- rules ----

    @Test
    fun theWebhookRefusesBadCallsAndBadSignals() {
        val port = runtime().server.port
        val ok = """{"symbol":"XAUUSD","action":"buy"}"""
        // A GET with the right token gives 405. A missing or wrong token gives 401.
        assertEquals(405, call(port, "/v1/signal", headers = mapOf("X-ARZ-Token" to "tok")).first)
        assertEquals(401, signal(port, ok, token = null).first)
        assertEquals(401, signal(port, ok, token = "tok2").first)
        // A request with the right token but an X-Forwarded-For header is still refused with 403.
        assertEquals(403, call(port, "/v1/signal", "POST", ok, mapOf("X-ARZ-Token" to "tok", "X-Forwarded-For" to "1.2.3.4")).first)
        // A 9000-byte body gives 413 before any parsing.
        assertEquals(413, signal(port, "x".repeat(9000)).first)
        for ((body, why) in listOf("{" to "invalid JSON", """{"action":"buy"}""" to "missing symbol",
                """{"symbol":"X","action":"buy"}""" to "bad symbol", """{"symbol":"XAUUSD"}""" to "missing action",
                """{"symbol":"XAUUSD","action":"hold"}""" to "bad action")) {
            val (c, t) = signal(port, body)
            assertEquals(400, c, body)
            assertTrue(t.contains(why), t)
        }
        // The parser accepts other field names. It strips the exchange prefix and uppercases the
        // ticker, maps short to SELL and tags the source as tradingview. It keeps tp1 and tp3 but
        // drops tp2, which is not numeric. The receivedAt value comes from the now argument.
        val s = SignalParser.parse("""{"ticker":"OANDA:eurusd","side":"short","close":"1.08523","tp1":1.08,"tp2":"x","tp3":1.07}""", now = 5)
        assertEquals(listOf("EURUSD", "SELL", "tradingview"), listOf(s.symbol, s.action, s.source))
        assertEquals(listOf(1.08, 1.07), s.tp)
        assertEquals(5, s.receivedAt)
        // In Hindi, the price's digits after the decimal word are spoken one at a time.
        assertTrue(Announcer.announce(s, "hi").contains("1 दशमलव 0 8 5 2 3"))
    }

    @Test
    fun aCloseAfterAnOpenSaysThePipsEvenAfterARestart() {
        val first = runtime()
        // Each runtime touches en before signalling, so recent(1) below holds the English text.
        first.channels.touch("en")
        signal(first.server.port, """{"id":"o1","symbol":"XAUUSD","action":"buy","price":2385.4}""")
        first.close()
        val rt = runtime()
        rt.channels.touch("en")
        assertEquals(202, signal(rt.server.port, """{"id":"c1","symbol":"XAUUSD","action":"close","price":2390.4}""").first)
        // The open from the first runtime survives the restart. Worked case: 2390.4 − 2385.4 =
        // 5.0, which is spoken as 50 pips.
        assertTrue(rt.signals.recent(1).single().text.startsWith("Gold buy closed with 50 pips profit."))
        // The open was forgotten with the close: a second close has no pips to say.
        signal(rt.server.port, """{"id":"c2","symbol":"XAUUSD","action":"close","price":2391}""")
        assertTrue(rt.signals.recent(1).single().text.startsWith("Signal alert. Gold, close the trade"))
    }

    @Test
    fun theListenerCapAndTheGuessLimiterHold() {
        val rt = runtime(StationConfig.load(f).copy(maxListeners = 1))
        val port = rt.server.port
        val first = conn(port, "/live?lang=en&p=letmein")
        assertEquals(200, first.responseCode)
        // With maxListeners 1, a second live stream gets 429 while the first is still open.
        assertEquals(429, call(port, "/live?lang=en&p=letmein").first)
        first.disconnect()
        // After ten wrong guesses from this client, even the right passcode gets 429.
        repeat(10) { assertEquals(401, call(port, "/v1/languages?p=guess$it").first) }
        // Blocked now, even with the right passcode.
        assertEquals(429, call(port, "/v1/languages?p=letmein").first)

        var now = 0L
        val g = GuessLimiter(maxFails = 3, windowMs = 1000, blockMs = 5000, clock = { now })
        // Worked case: two fails at time 0, then one at 1500. The first two fall outside the 1000
        // ms window, so the count starts over at one.
        g.fail("a"); g.fail("a"); now = 1500; g.fail("a")
        assertFalse(g.blocked("a"), "fails outside the window start over")
        g.fail("a"); g.fail("a")
        // Two more fails at 1500 make three inside the window, so a is blocked, while the key b is
        // counted separately.
        assertTrue(g.blocked("a"))
        assertFalse(g.blocked("b"))
        // After 5001 ms, beyond the 5000 ms block, a is free again.
        now += 5001
        assertFalse(g.blocked("a"))
    }
}

/** True once a second of the WAV stream (ten 100 ms chunks, more than the half-second chime
 *  a failed voice gives) carries sound within [ms]. */
internal fun heard(inp: InputStream, ms: Long = 15_000): Boolean {
    // Skips the 44-byte WAV header.
    inp.readNBytes(44)
    // 4410 bytes are 2205 16-bit samples, which is 100 ms at 22050 Hz.
    val buf = ByteArray(4410)
    val until = System.currentTimeMillis() + ms
    var loud = 0
    while (System.currentTimeMillis() < until) {
        val n = inp.readNBytes(buf, 0, buf.size)
        // Fewer than 2 bytes means the stream ended before a whole sample arrived.
        if (n < 2) return false
        // An odd trailing byte is cut off, so only whole samples are read.
        val b = ByteBuffer.wrap(buf, 0, n - n % 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A chunk counts as loud when any sample's magnitude is above 2000, and the counter only
        // grows for loud chunks. Ten loud chunks, which need not be in a row, make the result
        // true.
        if ((0 until b.limit()).any { kotlin.math.abs(b.get(it).toInt()) > 2000 } && ++loud >= 10) return true
    }
    return false
}
