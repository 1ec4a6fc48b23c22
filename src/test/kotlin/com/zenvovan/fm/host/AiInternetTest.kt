/*
 * Exercises the AI key store, the voice test, the tunnel, the QR join link, the address relay and
 * the update check against StubServices started from stubs/services.json on loopback. Each test
 * points user.home at a temp directory. The stub, the tunnels and the runtimes are added to open,
 * and tearDown closes them newest first before restoring user.home and deleting the directory. The
 * http wrapper sends real JDK requests but rewrites each URL through serviceUrl, so fixed provider
 * addresses land on the stub. The tunnel tests run stubs/cloudflared, which is found through
 * ARZ_CLOUDFLARED.
 */
package com.zenvovan.fm.host

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zenvovan.fm.stubs.StubServices
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Issues 11 and 12: the AI Room and Test tab, the tunnel, QR code, address relay and update
 *  check, against the stand-ins of stubs/ on 127.0.0.1. */
class AiInternetTest {
    private val dir: File = Files.createTempDirectory("aiweb").toFile()
    private val home = System.getProperty("user.home")
    private val open = mutableListOf<AutoCloseable>()
    /**
     * The stub starts lazily, on first use of stub or http, so tests that touch neither never
     * start it. Once started, it is closed in tearDown with the rest.
     */
    private val stub by lazy { StubServices.start(File("stubs/services.json")).also { open += it } }

    /** The program's AI client, with AiMasterRoom's fixed provider bases swapped for the stand-in. */
    private val http by lazy {
        val j = JdkAiHttp()
        val env = mapOf("ARZ_SERVICES" to stub.base)
        object : AiHttp {
            // Both calls pass serviceUrl a map holding only ARZ_SERVICES, so the real process
            // environment plays no part. Only the scheme and host are replaced: a provider URL
            // ending in /v1/models becomes stub.base followed by /v1/models.
            override fun get(url: String, headers: Map<String, String>) = j.get(serviceUrl(url, env), headers)
            override fun post(url: String, headers: Map<String, String>, json: String) = j.post(serviceUrl(url, env), headers, json)
        }
    }

    @BeforeTest fun setUp() { System.setProperty("user.home", dir.path) }

    @AfterTest fun tearDown() {
        // Closing in reverse order shuts later resources, such as runtimes, before the stub they
        // may use. runCatching stops one failing close from skipping the others or the restore of
        // user.home.
        open.reversed().forEach { runCatching { it.close() } }
        System.setProperty("user.home", home)
        dir.deleteRecursively()
    }

    private fun waitFor(ms: Long = 10_000, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        // Polls every 50 ms and fails the test once the deadline passes with ok() still false. The
        // default 10_000 ms allows about 200 checks.
        while (!ok()) { assertTrue(System.currentTimeMillis() < until, "timed out"); Thread.sleep(50) }
    }

    private fun loud(pcm: ByteArray): Boolean {
        // Reads the bytes as 16-bit little-endian samples. A trailing odd byte is dropped so the
        // short view never reaches past the array.
        val b = ByteBuffer.wrap(pcm, 0, pcm.size - pcm.size % 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A clip counts as audible when more than 100 samples exceed 2000 in magnitude. An
        // all-zero clip scores 0.
        return (0 until b.limit()).count { kotlin.math.abs(b.get(it).toInt()) > 2000 } > 100
    }

    /** The tunnel with stubs/cloudflared found through ARZ_CLOUDFLARED; the public address is not
     *  polled (it is no real host). */
    private fun tunnel(launcher: (List<String>) -> Process = { ProcessBuilder(it).redirectErrorStream(true).start() }) = CloudflareTunnel(
        locate = { Cloudflared.locate(mapOf("ARZ_CLOUDFLARED" to File("stubs/cloudflared").absolutePath), null, dir) },
        download = { null }, launcher = launcher, verify = { false }, pidFile = File(dir, "cloudflared.pid"),
    ).also { open += it }

    @Test fun `AI keys are saved encrypted, checked against the provider and removed`() {
        val keys = AiKeyStore(dir)
        keys.save(AiProvider.OPENAI, " sk-stub-openai ")
        keys.save(AiProvider.GEMINI, "AIza-wrong")
        assertFalse(keys.file.readText().contains("sk-stub-openai"))
        // The surrounding spaces are dropped on save, so the hint ends with the last four
        // characters of the trimmed key.
        assertEquals("saved, ends ...enai", keys.hint(AiProvider.OPENAI))

        // loadModelLists returns three results, destructured in the order OpenAI, Gemini,
        // ElevenLabs. No ElevenLabs key was saved, hence the Missing status below.
        val (openai, gemini, eleven) = runBlocking { loadModelLists(keys, http) }
        // The account's chat models, tts/embedding dropped; the preferred one is the default.
        assertEquals(AiKeyStatus.Ok, openai.status)
        assertTrue(openai.fromProvider)
        assertEquals(listOf("gpt-4o-mini", "gpt-4o"), openai.items)
        assertEquals("gpt-4o-mini", openai.default)
        // A wrong key says so, and the pickers keep the fixed fallback list.
        assertEquals(AiKeyStatus.Invalid, gemini.status)
        assertEquals("WRONG KEY", statusWord(gemini.status))
        assertFalse(gemini.fromProvider)
        assertEquals(AiMasterRoom.GEMINI_FALLBACK, gemini.items)
        assertEquals(AiKeyStatus.Missing, eleven.status)

        keys.save(AiProvider.OPENAI, null)
        assertNull(keys.hint(AiProvider.OPENAI))
        assertEquals(AiKeyStatus.Missing, runBlocking { loadModelLists(keys, http) }.first.status)
    }

    @Test fun `the voice test speaks with each engine, and a wrong key falls back to the free voice`() {
        val keys = AiKeyStore(dir).apply {
            save(AiProvider.OPENAI, "sk-stub-openai"); save(AiProvider.GEMINI, "stub-gemini-key")
            save(AiProvider.ELEVENLABS, "stub-eleven-key")
        }
        // The stub's voice list is loaded first, so the elevenlabs round can turn hostVoice "male"
        // into the named voice "Stub Male".
        val voices = AiMasterRoom.loadElevenVoices(keys.get(AiProvider.ELEVENLABS), http).items
        for ((engine, voice) in listOf("free" to "free English voice", "openai" to "Onyx", "gemini" to "Puck",
            "elevenlabs" to "Stub Male")) {
            val s = AiMasterRoom.speak(AiRoomSettings(voiceEngine = engine, hostVoice = "male"), keys, http,
                elevenVoices = voices)
            assertEquals(engine to voice, s.engine to s.voiceName)
            assertNull(s.warning)
            assertTrue(loud(s.clip.pcm), "$engine clip is silent")
        }
        keys.save(AiProvider.OPENAI, "sk-wrong")
        // With a wrong key, speak still returns audible audio from the free engine. The warning
        // names the provider along with AiKeyStatus.Invalid's message.
        val s = AiMasterRoom.speak(AiRoomSettings(voiceEngine = "openai"), keys, http)
        assertEquals("free", s.engine)
        assertEquals("OpenAI: ${AiKeyStatus.Invalid.message}", s.warning)
        assertTrue(loud(s.clip.pcm))
    }

    @Test fun `a test announcement is heard on live, and needs a listener in that language`() {
        val f = File(dir, "station.json")
        StationConfig.save(StationConfig(port = 0, internetPublish = false, addressRelay = "",
            passcodeHashes = listOf(sha256("letmein"))), f)
        val rt = HostRuntime(StationConfig.load(f), defaultTts(), configFile = f, mdnsEnabled = false).also { open += it }
        // No one is listening yet, so there is no running en channel and submitTest refuses.
        assertFalse(rt.signals.submitTest("en"))
        // Opening /live with the passcode whose hash is in the config adds an English listener
        // before the second submitTest.
        val c = URL("http://127.0.0.1:${rt.server.port}/live?lang=en&p=letmein").openConnection() as HttpURLConnection
        // If the stream sends nothing, the read fails after 10 seconds instead of hanging the
        // test.
        c.readTimeout = 10_000
        c.inputStream.use { inp ->
            assertTrue(rt.signals.submitTest("en"))
            assertTrue(heard(inp))
        }
    }

    @Test fun `the tunnel runs cloudflared, reports and keeps its address, and ends the process on close`() {
        val pid = File(dir, "cloudflared.pid")
        val t = tunnel()
        t.ensure(4321)
        waitFor { t.status.live }
        val url = t.status.url!!
        assertEquals(url, TunnelUrl.parseQuick(url))
        assertFalse(t.status.named)

        val f = File(dir, "station.json")
        StationConfig.save(StationConfig(publicUrl = "https://kept.example"), f)
        // persist stores the tunnel address as lastInternetUrl and leaves the publicUrl that was
        // already set unchanged.
        InternetPublish.persist(f, t.status)
        assertEquals(url to "https://kept.example", StationConfig.load(f).let { it.lastInternetUrl to it.publicUrl })

        // The test checks the process named in cloudflared.pid directly, then confirms that close
        // ends it and removes the file.
        val proc = ProcessHandle.of(pid.readText().trim().toLong()).get()
        assertTrue(proc.isAlive)
        t.close()
        proc.onExit().get(5, TimeUnit.SECONDS)
        assertEquals(TunnelStatus.State.OFF, t.status.state)
        assertFalse(pid.exists())
    }

    @Test fun `a restart while the old tunnel is still launching leaves one process, ended on close`() {
        val gate = Semaphore(0)
        val calls = AtomicInteger()
        val launched = CopyOnWriteArrayList<Process>()
        val t = tunnel { argv ->
            // The first launch waits until the restart below has happened.
            if (calls.getAndIncrement() == 0) gate.acquireUninterruptibly()
            ProcessBuilder(argv).redirectErrorStream(true).start().also { launched += it }
        }
        t.ensure(4321)
        waitFor { calls.get() == 1 }
        t.ensure(4322)
        // The restarted tunnel goes live while the first launch is still held, so only one process
        // exists at this point.
        waitFor { t.status.live && launched.size == 1 }
        gate.release()
        // Releasing the gate lets the held launch create its process. The onExit waits then
        // require every launched process to end within 5 seconds of close.
        waitFor { launched.size == 2 }
        t.close()
        launched.forEach { it.onExit().get(5, TimeUnit.SECONDS) }
    }

    @Test fun `after a claim the named tunnel serves the fixed address, saved as the public address`() {
        val f = File(dir, "station.json")
        // changeAddress normalises the requested name: the trailing slash is dropped and the name
        // is lower-cased, as the assertions on the named pair and the public address show.
        val claimed = InternetPublish.changeAddress(StationConfig(), "stub-tunnel-1", "Station-1.radiohost.example/")!!
        StationConfig.save(claimed.copy(tunnelUuid = "00000000-0000-4000-8000-000000000001"), f)
        // With no credentials file for the tunnel id under dir, namedTunnel gives null even though
        // the config carries a claimed name.
        assertNull(InternetPublish.namedTunnel(StationConfig.load(f), Cloudflared.hasNamedCredentials(dir)))
        File(dir, ".cloudflared/00000000-0000-4000-8000-000000000001.json").apply { parentFile.mkdirs(); writeText("{}") }
        val named = assertNotNull(InternetPublish.namedTunnel(StationConfig.load(f), Cloudflared.hasNamedCredentials(dir)))
        assertEquals("00000000-0000-4000-8000-000000000001" to "station-1.radiohost.example", named)

        val t = tunnel()
        t.ensure(4321, named)
        waitFor { t.status.live }
        assertEquals("https://station-1.radiohost.example" to true, t.status.url to t.status.named)
        InternetPublish.persist(f, t.status)
        assertEquals("https://station-1.radiohost.example", StationConfig.load(f).publicUrl)
    }

    @Test fun `the QR code carries the app join link`() {
        val link = TunnelUrl.appLink("https://stub-ab12-tunnel.trycloudflare.com")
        // The tunnel address is percent-encoded as the host query parameter: ':' becomes %3A and
        // '/' becomes %2F.
        assertEquals("alrozofm://join?host=https%3A%2F%2Fstub-ab12-tunnel.trycloudflare.com", link)
        val img = Qr.image(link)
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        // Reads the rendered image back with ZXing to check that the QR code decodes to exactly
        // the link.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px))))
        assertEquals(link, read.text)
    }

    @Test fun `the station uploads its address to the relay, opened by passcode, and again after a new passcode`() {
        val f = File(dir, "station.json")
        StationConfig.save(StationConfig(port = 0, internetPublish = false, addressRelay = stub.base), f)
        val codes = HostPasscodeService(f, { null }, { null })
        // The first passcode is issued into the config file before the runtime loads it, so the
        // runtime starts with it.
        val first = codes.issue("first")
        val rt = HostRuntime(StationConfig.load(f), defaultTts(), configFile = f, mdnsEnabled = false).also { open += it }
        val pub = assertNotNull(rt.addressPublisher)
        // The topic is derived from only the first six characters of the passcode.
        val topic = AddressRelay.topic(first.take(6))
        fun relayed(code: String) =
            AddressRelay.find(URL("${stub.base}/$topic/json?poll=1").readText(), code)?.first

        rt.internetUrl = "https://stub-one-tunnel.trycloudflare.com"
        waitFor { pub.uploads == 1 }
        // find still matches the passcode when it is lower-cased and its dashes are replaced by
        // spaces.
        assertEquals("https://stub-one-tunnel.trycloudflare.com", relayed(first.lowercase().replace("-", " ")))

        val second = codes.issue("second")
        pub.poke()
        waitFor { pub.uploads == 2 }
        assertEquals(2, pub.uploadedFor)
        assertEquals("https://stub-one-tunnel.trycloudflare.com", relayed(second))
        // This code shares its first six characters, and so its topic, with the first passcode,
        // but has a made-up remainder, so the relay must return nothing.
        assertNull(relayed(first.take(6) + "-ZZZZZZZZ"))
    }

    @Test fun `the update check shows the feed's newer version and nothing for an equal one`() {
        val n = assertNotNull(UpdateCheck.fetch("${stub.base}/latest.json"))
        assertEquals("1.0.0", n.version)
        assertEquals("https://radiohost.example/download", n.url)
        assertEquals("Update available: 1.0.0", HostStrings.t("en", "update.available", n.version))
        // The test treats this feed version as equal to the current one, so evaluate must return
        // null.
        assertNull(UpdateCheck.evaluate("""{"version":"1.0.0-rc31","url":"https://radiohost.example/download"}"""))
    }
}
