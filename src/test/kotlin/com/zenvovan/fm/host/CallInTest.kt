/*
 * Tests the call-in path: HTTP posts of WAV questions to /v1/call-in on a HostRuntime, the rules
 * CallInQueue applies when adding, and CallInAutoAir airing queued calls with an AI answer or a
 * thank-you. A recording TTS double and a Gemini-shaped AiHttp double stand in for real engines.
 * The assertions can therefore read what the host voice said and count the AI calls. user.home
 * points at a temp directory, and the queue files, the call-in log and the keys are kept there.
 */
package com.zenvovan.fm.host

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class CallInTest {
    private val dir: File = Files.createTempDirectory("callin").toFile()
    private val home = System.getProperty("user.home")
    private val pass = "1234-5678"

    @BeforeTest fun homeAside() { System.setProperty("user.home", dir.path) }
    @AfterTest fun homeBack() { System.setProperty("user.home", home) }

    /** A 440 Hz tone as a WAV in the station's own format. */
    private fun tone(ms: Int): ByteArray {
        // Sample count uses integer math; for example, 500 ms gives Audio.RATE / 2 samples.
        val n = Audio.RATE * ms / 1000
        val pcm = ByteArray(n * 2)
        for (i in 0 until n) {
            val v = (sin(2 * PI * 440 * i / Audio.RATE) * 8000).toInt()
            // Stores each sample low byte first, as 16-bit little-endian, with an amplitude of
            // 8000 that fits well within the short range.
            pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
        }
        return Audio.pcmWav(pcm)
    }

    /**
     * With port 0 the server picks a free port, read back as rt.server.port. Internet publishing
     * and mDNS are both turned off.
     */
    private fun runtime() = HostRuntime(StationConfig(port = 0, internetPublish = false), tts = SaidTts(),
        verifier = LocalPasscodes.of(pass), configFile = File(dir, "station.json"), mdnsEnabled = false)

    private fun post(rt: HostRuntime, wav: ByteArray, passcode: String = pass, vararg headers: Pair<String, String>): HttpResponse<String> {
        val b = HttpRequest.newBuilder(URI("http://127.0.0.1:${rt.server.port}/v1/call-in"))
            .header("X-ARZ-Passcode", passcode).header("Content-Type", "audio/wav")
            .POST(HttpRequest.BodyPublishers.ofByteArray(wav))
        headers.forEach { (k, v) -> b.header(k, v) }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString())
    }

    /** Records what the host voice was asked to say; speaks a short silence. */
    private class SaidTts : TtsEngine {
        val said = mutableListOf<String>()
        override val name = "said"
        /**
         * Every call records the text in said, which later assertions search, and returns the same
         * zero-filled clip.
         */
        override fun synthesize(text: String, lang: String): AudioClip { said += text; return AudioClip(ByteArray(4410)) }
    }

    /** Answers like Gemini's generateContent does, counting the calls. */
    private class GeminiDouble : AiHttp {
        var calls = 0
        override fun get(url: String, headers: Map<String, String>) = AiHttp.Resp(404, ByteArray(0))
        override fun post(url: String, headers: Map<String, String>, json: String): AiHttp.Resp {
            calls++
            val answer = """{"transcript":"What song is next?","language":"en","answer":"Stay tuned, your favourite song comes right after the news."}"""
            // The answer JSON is embedded through JsonPrimitive, so its quotes are escaped in the
            // way a text part requires.
            val body = """{"candidates":[{"content":{"parts":[{"text":${kotlinx.serialization.json.JsonPrimitive(answer)}}]},"finishReason":"STOP"}]}"""
            return AiHttp.Resp(200, body.toByteArray())
        }
    }

    @Test
    fun aPostedQuestionIsQueuedWithItsPosition() {
        runtime().use { rt ->
            val first = post(rt, tone(1000), pass, "X-ARZ-Name" to "Asha", "X-ARZ-Lang" to "ur")
            assertEquals(200, first.statusCode(), first.body())
            assertTrue("\"position\":1" in first.body(), first.body())
            assertTrue("\"position\":2" in post(rt, tone(1000)).body())
            assertEquals(401, post(rt, tone(1000), "0000-0000").statusCode())
            val item = rt.server.callIns.pending().last()
            assertEquals(listOf("Asha", "ur", "1000"), listOf(item.listenerName, item.language, item.durationMs.toString()))
            // The audio is stored under call-in in the redirected home, and the call-in file log
            // records the item's id.
            assertEquals(File(dir, "call-in").absoluteFile, item.file.parentFile.absoluteFile)
            assertTrue(item.id in CallInFileLog.file(dir).readText())
        }
    }

    @Test
    fun theQueueRefusesWhatItsRulesDoNotAllow() {
        var now = 1_000_000L
        // The clock reads a mutable local, so the test can move time forward. maxPending = 4 caps
        // the whole queue.
        val q = CallInQueue(File(dir, "q"), clock = { now }, maxPending = 4)
        fun add(id: String, dur: Long = 0, audio: ByteArray = tone(500)) = q.add(audio, null, id, "N", "en", dur)
        fun refused(r: CallInAdd) = assertIs<CallInAdd.Rejected>(r).let { "${it.code} ${it.error}" }
        // A 30-second tone is refused as too large, while an explicit duration of 31_000 is
        // refused as too long.
        assertEquals("413 too large", refused(add("a", audio = tone(30_000))))
        assertEquals("400 not audio", refused(add("a", audio = "just some text, no sound".toByteArray())))
        // The audio is a 500 ms tone, but the given 300 ms is what gets judged, so an explicit
        // duration wins over the WAV header.
        assertEquals("400 too short", refused(add("a", dur = 300)))
        assertEquals("400 too long", refused(add("a", dur = 31_000)))
        // With no duration given, a WAV's length comes from its header.
        assertEquals(500, assertIs<CallInAdd.Ok>(add("a")).item.durationMs)
        repeat(2) { assertIs<CallInAdd.Ok>(add("a")) }
        // With three questions from "a" pending, a fourth from "a" is refused, while "b" still
        // fits as the fourth item in the queue.
        assertEquals("429 too many waiting questions from this listener", refused(add("a")))
        assertEquals(4, assertIs<CallInAdd.Ok>(add("b")).position)
        // Four items now fill maxPending, so even a new listener is refused.
        assertEquals("429 queue full", refused(add("c")))
        q.pending().forEach { q.markDone(it.id) }
        repeat(2) { assertIs<CallInAdd.Ok>(add("a")) }
        // Marking items done frees the queue but not the count: two more from "a" make five in the
        // time window, and a sixth is refused until eleven simulated minutes pass.
        assertEquals("429 too many questions, try again later", refused(add("a")))
        now += 11 * 60_000L
        assertIs<CallInAdd.Ok>(add("a"))
        // The queue survives a restart, statuses and all.
        assertEquals(q.list(), CallInQueue(File(dir, "q")).list())
    }

    @Test
    fun autoAirAnswersTheOldestCallOnItsChannelWithinTheDailyCap() {
        runtime().use { rt ->
            val queue = rt.server.callIns
            // The settings are saved to the queue's directory before CallInAutoAir starts,
            // allowing one AI answer per day.
            CallInAirSettings.save(CallInAirSettings(autoOnAir = true, maxAiPerDay = 1), queue.dir)
            val tts = SaidTts()
            val gemini = GeminiDouble()
            // With startThread = false, nothing airs unless the test calls tick.
            CallInAutoAir(queue, rt.channels, tts, keysDir = dir, http = gemini, idleWaitMs = 0, startThread = false).use { air ->
                air.keys.save(AiProvider.GEMINI, "test-key")
                // touch returns both channels so their broadcasters can be checked. The 5 ms sleep
                // gives the two posts distinct times, so sorting by at picks the ur call as
                // oldest.
                val ur = rt.channels.touch("ur")
                val en = rt.channels.touch("en")
                post(rt, tone(800), pass, "X-ARZ-Lang" to "ur")
                Thread.sleep(5)
                post(rt, tone(800), pass, "X-ARZ-Lang" to "en")
                // One tick airs only the oldest call, so only ur's broadcaster is busy.
                assertTrue(air.tick())
                val (oldest, newer) = queue.list().sortedBy { it.at }
                assertEquals(listOf(CallInStatus.DONE, CallInStatus.PENDING), listOf(oldest.status, newer.status))
                assertEquals("Aired + AI answer (gemini:${CallInAiBrain.DEFAULT_MODEL}): \"What song is next?\"", queue.get(oldest.id)!!.note)
                assertTrue(ur.broadcaster.busy())
                assertFalse(en.broadcaster.busy())
                assertTrue(tts.said.any { "favourite song comes right after the news" in it }, tts.said.toString())

                // The day's one AI answer is spent: the thank-you airs instead.
                assertTrue(air.tick())
                assertEquals("Aired + thank-you (daily AI limit (1) reached).", queue.get(newer.id)!!.note)
                // No key: the thank-you, and no AI call at all.
                air.keys.save(AiProvider.GEMINI, null)
                val third = post(rt, tone(800), pass).body().substringAfter("\"id\":\"").substringBefore('"')
                assertTrue(air.tick())
                assertEquals("Aired + thank-you (no AI key).", queue.get(third)!!.note)
                // Only the first tick reached Gemini; the daily cap and the missing key both
                // skipped the AI call.
                assertEquals(1, gemini.calls)
                assertTrue(tts.said.any { "please call again" in it })
                assertFalse(air.tick())
            }
        }
    }

    @Test
    fun aCallInStillAirsAndIsDoneWhenTheHostVoiceFails() {
        runtime().use { rt ->
            val queue = rt.server.callIns
            CallInAirSettings.save(CallInAirSettings(autoOnAir = true), queue.dir)
            val broken = object : TtsEngine {
                override val name = "broken"
                // Every synthesis throws, to show that a failing host voice neither stops the
                // question airing nor keeps the item from being marked with its note.
                override fun synthesize(text: String, lang: String): AudioClip = error("engine failed")
            }
            CallInAutoAir(queue, rt.channels, broken, keysDir = dir, http = GeminiDouble(), idleWaitMs = 0, startThread = false).use { air ->
                val en = rt.channels.touch("en")
                post(rt, tone(800))
                assertTrue(air.tick())
                assertEquals("Aired + thank-you (no AI key).", queue.list().single().note)
                // The question itself is on air.
                assertTrue(en.broadcaster.busy())
            }
        }
    }
}
