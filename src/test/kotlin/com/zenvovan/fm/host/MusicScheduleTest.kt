/*
 * Tests the station's background music and its timed schedule. setUp points user.home at a temp
 * dir, issues one passcode and starts a local HttpServer that serves two WAV tracks, each holding
 * a single sample value, and an HTML page. The tests add those URLs to the MusicStore file beside
 * the station config, start a HostRuntime with music on, and listen through Ear, which reads the
 * /live stream and waits until the sample values match. Because each track is one constant value,
 * volume, per-listener level and ducking show up as exact numbers. The schedule tests call
 * ScheduleRunner.tick() by hand, and the last one uses a fixed clock.
 */
package com.zenvovan.fm.host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MusicScheduleTest {
    private val dir: File = Files.createTempDirectory("music").toFile()
    private val home = System.getProperty("user.home")
    private val http = HttpClient.newHttpClient()
    /**
     * Set in setUp before each test.
     */
    private lateinit var f: File
    private lateinit var code: String
    private lateinit var tracks: HttpServer

    /** Thirty seconds of 22050 Hz mono WAV holding one constant sample value. */
    private fun wav(value: Int): ByteArray {
        // 22050 samples per second × 2 bytes × 30 s gives 1 323 000 bytes, written as
        // little-endian 16-bit as WAV requires.
        val pcm = ByteBuffer.allocate(22050 * 2 * 30).order(ByteOrder.LITTLE_ENDIAN)
        while (pcm.hasRemaining()) pcm.putShort(value.toShort())
        // Audio.pcmWav puts a WAV header in front of the raw samples.
        return Audio.pcmWav(pcm.array())
    }

    @BeforeTest fun setUp() {
        System.setProperty("user.home", dir.path)
        // The window's file: the Schedule tab reads the schedule beside it.
        f = StationConfig.defaultFile()
        val key = PasscodeCrypto.loadKey(File(f.parentFile, "passcodes.key"))
        // The returned config carries the new passcode entry, and it is saved next.
        val (c, p) = HostPasscodeStore.issue(StationConfig(port = 0, encodedOutputs = false, addressRelay = ""), "Ann", key)
        StationConfig.save(c, f)
        code = p
        // Port 0 picks a free port; url() reads it back from address.
        tracks = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            for ((path, body, type) in listOf(Triple("/a.wav", wav(8000), "audio/wav"), Triple("/b.wav", wav(2000), "audio/wav"),
                    Triple("/page", "<html>hi</html>".toByteArray(), "text/html"))) {
                createContext(path) { ex ->
                    ex.responseHeaders.add("content-type", type)
                    ex.sendResponseHeaders(200, body.size.toLong())
                    // runCatching swallows a failed write, for example when the reader closes the
                    // connection before the whole track is sent.
                    runCatching { ex.responseBody.use { it.write(body) } }
                }
            }
            start()
        }
    }

    /**
     * Stops the track server with no delay and restores the home directory.
     */
    @AfterTest fun tearDown() { tracks.stop(0); System.setProperty("user.home", home) }

    private fun url(path: String) = "http://127.0.0.1:${tracks.address.port}$path"

    /**
     * Loads the saved config each time, so a second station sees what the first one persisted.
     * Call-in and the station welcome are turned off.
     */
    private fun station(tts: TtsEngine = MockTts()) = HostRuntime(StationConfig.load(f), tts = tts, configFile = f,
        mdnsEnabled = false, enableMusic = true, callInAuto = false, stationWelcome = false)

    private fun get(rt: HostRuntime, path: String): String =
        http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:${rt.server.port}$path")).build(),
            HttpResponse.BodyHandlers.ofString()).body()

    /** A listener on `/live`; [until] reads 100 ms blocks of samples until one matches (12 s at most). */
    private inner class Ear(rt: HostRuntime, music: String = "") : AutoCloseable {
        // Skips the 44-byte WAV header at the start of the live stream before any samples are
        // read.
        val body: InputStream = http.send(HttpRequest.newBuilder(
            URI("http://127.0.0.1:${rt.server.port}/live?lang=en$music")).header("X-ARZ-Passcode", code).build(),
            HttpResponse.BodyHandlers.ofInputStream()).body().also { it.readNBytes(44) }

        fun until(what: String, test: (ShortArray) -> Boolean) {
            // 120 blocks of 4410 bytes each: 2205 samples, or 100 ms at 22050 Hz mono, which makes
            // 12 s in all.
            repeat(120) {
                val b = ByteBuffer.wrap(body.readNBytes(4410)).order(ByteOrder.LITTLE_ENDIAN)
                val s = ShortArray(b.remaining() / 2) { b.short }
                // An empty read means the stream has ended, and it is never passed to the test.
                if (s.isNotEmpty() && test(s)) return
            }
            throw AssertionError("never heard: $what")
        }

        // Every sample in one block must equal v, so a block that spans a change of level does not
        // count.
        fun level(v: Int) = until("music at $v") { s -> s.all { it.toInt() == v } }

        override fun close() = body.close()
    }

    @Test
    fun musicPlaysUnderEveryListenerDucksUnderSpeechFollowsVolumeAndSkip() {
        // The tracks are written to the store file before the station starts, so the runtime loads
        // them.
        MusicStore.load(MusicStore.fileBeside(f)).apply { add(url("/a.wav")); add(url("/b.wav")) }
        station().use { rt ->
            val store = rt.music!!.store
            Ear(rt).use { ear ->
                // 8000 at the store's 80 %.
                ear.level(6400)
                assertTrue(get(rt, "/v1/now-playing").contains("\"track\":\"127.0.0.1/a.wav\""))
                // A listener's music level scales on top of the store volume: 8000 × 0.8 × 0.5 =
                // 3200, while music=0 silences the bed for that listener only.
                Ear(rt, "&music=50").use { it.level(3200) }
                Ear(rt, "&music=0").use { it.level(0) }
                // Store volume 40 %: 8000 × 0.4 = 3200 for the default listener. persist keeps the
                // value for the restart below.
                store.setVolume(40, persist = true)
                ear.level(3200)
                // Under speech the bed drops to a quarter: marker 0x1234 + 800.
                rt.signals.say("en", "the market opens now")
                ear.until("ducked music") { s -> s.any { it.toInt() == MockTts.MARKER_A + 800 } }
                // Skipping moves to b.wav, and once the speech ends the level is 2000 × 0.4 = 800.
                rt.music!!.player.skip()
                ear.level(800)
                assertTrue(get(rt, "/v1/now-playing").contains("127.0.0.1/b.wav"))
            }
        }
        // The playlist, its place and the volume survive a restart.
        station().use { rt ->
            assertEquals(listOf("127.0.0.1/a.wav", "127.0.0.1/b.wav"), rt.music!!.store.rows().map { it.label })
            // The station is on the second of two tracks, playing, at volume 40.
            assertEquals(MusicStatus(2, 2, "127.0.0.1/b.wav", true, 40, null), rt.music!!.store.status(null))
        }
    }

    @Test
    fun blockedAndNonAudioLinksAreRefusedWithTheirMessage() {
        val store = MusicStore.load(MusicStore.fileBeside(f))
        // add checks the URL before storing it. Each refusal carries a message fit to show, and
        // none of them stores anything.
        val e = assertFailsWith<MusicUrlException> { store.add("https://www.youtube.com/watch?v=abc") }
        assertEquals("Page and video links are not supported. Use a direct WAV or MP3 file link", MusicUrls.publicError(e))
        assertEquals(".m3u8 links are not supported. Use a direct WAV or MP3 file link",
            assertFailsWith<MusicUrlException> { store.add("https://cdn.example/live.m3u8") }.message)
        assertEquals("Remove the username and password from the link",
            assertFailsWith<MusicUrlException> { store.add("https://me:pw@cdn.example/a.mp3") }.message)
        assertTrue(store.rows().isEmpty())
        // A link that passes the rules but serves a web page is refused when opened.
        store.add(url("/page"))
        assertEquals("Web pages are not supported. Use a direct WAV or MP3 file link",
            assertFailsWith<MusicUrlException> { HttpTrackOpener().open(url("/page")) }.message)
        // The server has no handler for this path, so it answers 404, which is reported as not
        // found.
        assertEquals("not found", assertFailsWith<MusicUrlException> { HttpTrackOpener().open(url("/none.mp3")) }.message)
    }

    @Test
    fun playlistEditsKeepTheCurrentTrack() {
        val store = MusicStore.load(MusicStore.fileBeside(f))
        listOf("/a.wav", "/b.wav", "/c.mp3").forEach { store.add(url(it)) }
        // advance moves the current track from a to b; move(1, -1) lifts b to the top, and the
        // current track follows it.
        store.advance()
        store.move(1, -1)
        assertEquals(listOf("b.wav", "a.wav", "c.mp3"), store.rows().map { it.label.substringAfter('/') })
        assertEquals("127.0.0.1/b.wav", store.status(null).label)
        // Removing b, the current track, makes a current: position 1 of 2, at the default volume
        // of 80.
        store.removeAt(0)
        assertEquals(MusicStatus(1, 2, "127.0.0.1/a.wav", true, 80, null), store.status(null))
        store.setPlaying(false)
        // setPlaying is persisted, so a fresh load reads the store as stopped.
        assertFalse(MusicStore.load(MusicStore.fileBeside(f)).playing)
    }

    @Test
    fun aScheduleEntryFromTheTabSpeaksAndAMusicOffEntryStopsTheMusic() {
        MusicStore.load(MusicStore.fileBeside(f)).add(url("/a.wav"))
        val tts = MockTts(msPerChar = 60)
        station(tts).use { rt ->
            Ear(rt).use { ear ->
                ear.level(6400)
                // Near the end of a minute it waits into the next one, so the HH:mm taken below
                // still matches when tick runs.
                if (LocalTime.now().second >= 57) Thread.sleep(4_000)
                val at = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                // The store the Schedule tab edits.
                val tab = ScheduleStore(ScheduleStore.fileBeside(StationConfig.defaultFile()))
                tab.add(ScheduleEntry(tab.newId(), time = at, action = "SAY", text = "Good morning from the schedule"))
                tab.add(ScheduleEntry(tab.newId(), time = at, action = "MUSIC_OFF"))
                // Both entries match the current minute, so a single tick runs them without
                // waiting for the runner.
                rt.schedule.tick()
                assertFalse(rt.music!!.store.playing)
                // More than 100 samples of the bare marker in one block means speech with no music
                // under it. msPerChar=60 makes the speech long enough to catch.
                ear.until("the spoken entry alone") { s -> s.count { it == MockTts.MARKER_A } > 100 }
                ear.level(0)
                assertTrue("Good morning from the schedule" in tts.spoken)
            }
        }
    }

    @Test
    fun entriesFireOnTheirDaysOnceAMinuteAndMusicActionsNeedMusicOn() {
        // The schedule and music stores have no file, and the track opener throws if it is ever
        // called.
        val store = ScheduleStore(null)
        val music = MusicController(MusicStore(null)) { throw MusicUrlException("unused") }
        var t = LocalDateTime.of(2026, 12, 14, 9, 0, 5) // a Monday
        val said = mutableListOf<String>()
        store.add(ScheduleEntry("a", listOf("MON"), "09:00", "SAY", text = "hi"))
        store.add(ScheduleEntry("b", listOf("TUE"), "09:00", "MUSIC_VOLUME", value = 30))
        store.add(ScheduleEntry("c", time = "09:00", action = "MUSIC_OFF"))
        // Records each spoken line as language:text for the languages en and ur; time comes from
        // t.
        val runner = ScheduleRunner(store, { l, x -> said += "$l:$x" }, { listOf("en", "ur") }, music,
            now = { t }, autoStart = false)
        // At 09:00:05 on the Monday, the MON entry and the every-day entry fire, and the TUE one
        // does not.
        assertEquals(listOf("a", "c"), runner.tick())
        // A second tick in the same minute fires nothing again.
        assertTrue(runner.tick().isEmpty())
        // A SAY entry speaks once in each language.
        assertEquals(listOf("en:hi", "ur:hi"), said)
        assertFalse(music.store.playing)
        music.store.setPlaying(true)
        t = t.plusDays(1)
        // The next day, a runner whose music is not active fires b and c, yet the store keeps
        // playing at 80 %.
        val off = ScheduleRunner(store, { _, _ -> }, { emptyList() }, music, now = { t }, autoStart = false, musicActive = false)
        assertEquals(listOf("b", "c"), off.tick())
        assertTrue(music.store.playing)
        assertEquals(80, music.store.volume)
        // upcoming gives the next entry after t together with its label.
        assertEquals("TUE 09:00 music volume 30%", runner.upcoming(1, t).single().second.label())
        music.close()
    }
}
