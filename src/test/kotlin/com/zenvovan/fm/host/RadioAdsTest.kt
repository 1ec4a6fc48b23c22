package com.zenvovan.fm.host

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The host's own radio panel and the ads, through a real HostRuntime on a free loopback port.
 * The player opens a real javax.sound line (ALSA's null device on the test machine).
 */
class RadioAdsTest {
    private val dir: File = Files.createTempDirectory("radio").toFile()
    private val home = System.getProperty("user.home")
    private val f = File(dir, "station.json")
    private val pass = "RADIO123"
    private val http = HttpClient.newHttpClient()
    private lateinit var rt: HostRuntime
    private val base get() = "http://127.0.0.1:${rt.server.port}"

    @BeforeTest fun start() {
        System.setProperty("user.home", dir.path)
        StationConfig.save(StationConfig(port = 0, internetPublish = false, encodedOutputs = false, addressRelay = ""), f)
        rt = HostRuntime(StationConfig.load(f), tts = MockTts(), verifier = LocalPasscodes.of(pass),
            lanAddrs = emptyList(), configFile = f, mdnsEnabled = false)
    }

    @AfterTest fun stop() {
        rt.close()
        System.setProperty("user.home", home)
    }

    private fun waitFor(ms: Long = 6000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (cond()) return true; Thread.sleep(50) }
        return cond()
    }

    /** Two seconds of a 440 Hz tone at amplitude 8000 (about -15 dBFS RMS), as a WAV file. */
    private fun toneWav(): ByteArray {
        val n = Audio.RATE * 2
        val pcm = ByteArray(n * 2)
        for (i in 0 until n) {
            val v = (sin(2 * PI * 440 * i / Audio.RATE) * 8000).toInt()
            pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
        }
        return Audio.pcmWav(pcm)
    }

    @Test
    fun thePlayerJoinsTheLiveStreamWithItsPasscode() {
        val player = LocalRadioPlayer()
        var ticks = 0
        player.play(base, " $pass ") { ticks++ }
        assertTrue(waitFor { player.state == LocalRadioState.PLAYING }, "error: ${player.error}")
        // Still reading the stream a moment later, as this station's one listener.
        Thread.sleep(500)
        assertEquals(LocalRadioState.PLAYING, player.state)
        assertNull(player.error)
        assertEquals(1, rt.channels.totalListeners())
        assertTrue(ticks >= 2)
        player.stop()
        assertTrue(waitFor { rt.channels.totalListeners() == 0 })
    }

    @Test
    fun aWrongPasscodeEndsInItsErrorState() {
        val player = LocalRadioPlayer()
        player.play(base, "WRONG999")
        assertTrue(waitFor { player.error != null })
        assertEquals("Wrong passcode", player.error)
        assertTrue(waitFor { player.state == LocalRadioState.IDLE })
        assertEquals(0, rt.channels.totalListeners())
    }

    @Test
    fun stopThenPlayLeavesOnlyOneStream() {
        val player = LocalRadioPlayer()
        player.play(base, pass)
        assertTrue(waitFor { rt.channels.totalListeners() == 1 && player.state == LocalRadioState.PLAYING })
        player.stop()
        player.play(base, pass)
        assertTrue(waitFor { player.state == LocalRadioState.PLAYING })
        // The first run's thread sees its own stop flag and leaves; the new run keeps playing.
        assertTrue(waitFor { rt.channels.totalListeners() == 1 })
        Thread.sleep(1500)
        assertEquals(1, rt.channels.totalListeners())
        assertEquals(LocalRadioState.PLAYING, player.state)
        player.stop()
    }

    @Test
    fun aDroppedStreamReleasesTheSoundLine() {
        fun openLines() = AudioSystem.getMixerInfo().sumOf { AudioSystem.getMixer(it).sourceLines.size }
        // A station that sends a moment of audio, then drops the connection.
        ServerSocket(0, 2, InetAddress.getLoopbackAddress()).use { srv ->
            thread(isDaemon = true) {
                repeat(2) {
                    srv.accept().use { s ->
                        val out = s.getOutputStream()
                        if ("/health" in s.getInputStream().bufferedReader().readLine()) {
                            out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".toByteArray())
                        } else {
                            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n\r\n".toByteArray() + ByteArray(44 + 8820))
                            out.flush(); Thread.sleep(500); s.setSoLinger(true, 0)
                        }
                    }
                }
            }
            val player = LocalRadioPlayer()
            player.play("http://127.0.0.1:${srv.localPort}", pass)
            assertTrue(waitFor { player.state == LocalRadioState.PLAYING })
            assertTrue(waitFor { player.error != null && player.state == LocalRadioState.IDLE })
            // Lines from earlier tests close within a second or so; a leaked one never does.
            assertTrue(waitFor { openLines() == 0 })
        }
    }

    @Test
    fun anAdFileInTheFolderIsListedServedInRangesAndMeasured() {
        val wav = toneWav()
        File(assertNotNull(rt.adsDir), "tone.wav").writeBytes(wav)
        val list = http.send(HttpRequest.newBuilder(URI("$base/v1/ads?p=$pass")).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, list.statusCode())
        val served = Json.parseToJsonElement(list.body())
        // The panel and the Ads tab read the same list the station serves.
        assertEquals(servedAds(StationConfig.load(f), rt.adsDir), served)
        val spot = Ads.parseSpots(served).single()
        assertEquals("/v1/ads/file/tone.wav", spot.url)
        assertEquals("audio", spot.kind)

        val part = http.send(HttpRequest.newBuilder(URI("$base${spot.url}?p=$pass")).header("Range", "bytes=100-199").build(),
            HttpResponse.BodyHandlers.ofByteArray())
        assertEquals(206, part.statusCode())
        assertEquals("bytes 100-199/${wav.size}", part.headers().firstValue("content-range").orElse(""))
        assertTrue(wav.copyOfRange(100, 200).contentEquals(part.body()))
        val noPass = http.send(HttpRequest.newBuilder(URI("$base${spot.url}")).build(), HttpResponse.BodyHandlers.discarding())
        assertEquals(401, noPass.statusCode())

        // The panel measures the ad through the same URL, passcode added, to even its loudness.
        val db = assertNotNull(AdLoudness.measureUrl(RadioSignalsApi.withPasscode("$base${spot.url}", pass)))
        assertTrue(db in -16.0..-14.5, "measured $db dB")
        assertEquals(Loudness.dbToLin(-20.0 - db), AdLoudness.gainFor(db), 1e-9)
    }

    @Test
    fun aSpotWhoseFileIsMissingIsLeftOutOfTheServedList() {
        File(assertNotNull(rt.adsDir), "tone.wav").writeBytes(toneWav())
        StationConfig.save(StationConfig.load(f).copy(adSpots = listOf(AdSpot(url = "tone.wav"), AdSpot(url = "gone.mp4"))), f)
        val list = http.send(HttpRequest.newBuilder(URI("$base/v1/ads?p=$pass")).build(), HttpResponse.BodyHandlers.ofString())
        val ads = Json.parseToJsonElement(list.body()).jsonObject.getValue("ads").jsonArray
        assertEquals(listOf("/v1/ads/file/tone.wav"), ads.map { it.jsonObject["url"]?.jsonPrimitive?.content })
    }

    @Test
    fun adLoudnessOnlyAttenuatesAndDucksUnderSpeech() {
        // Unmeasured or near-silent ads play at the fallback gain; quiet ones are never boosted.
        assertEquals(AdLoudness.UNKNOWN_GAIN, AdLoudness.gainFor(null))
        assertEquals(AdLoudness.UNKNOWN_GAIN, AdLoudness.gainFor(-80.0))
        assertEquals(1.0, AdLoudness.gainFor(-25.0))
        assertEquals(Loudness.dbToLin(-30.0), AdLoudness.gainFor(10.0), 1e-9)
        // Perceptual slider, measured gain, and the hard duck while someone speaks on air.
        assertEquals(0.25 * 0.5, AdLoudness.volume(50, 0.5, speechOnAir = false), 1e-9)
        assertEquals(0.25 * 0.5 * AdLoudness.SPEECH_DUCK, AdLoudness.volume(50, 0.5, speechOnAir = true), 1e-9)
        assertEquals(1.0, AdLoudness.volume(150, 3.0, speechOnAir = false))
    }

    @Test
    fun theRadioDucksUnderAnAudibleAdButNeverToSilenceOrUnderSpeech() {
        assertEquals(50, RadioDuck.level(50, 100, adAudible = false, speechOnAir = false))
        // The duck is capped at 80 %: volume 50 under a full-volume ad gives 10.
        assertEquals(10, RadioDuck.level(50, 100, adAudible = true, speechOnAir = false))
        assertEquals(35, RadioDuck.level(50, 30, adAudible = true, speechOnAir = false))
        assertEquals(50, RadioDuck.level(50, 100, adAudible = true, speechOnAir = true))
        assertEquals(100, RadioDuck.level(140, -5, adAudible = true, speechOnAir = false))
        // The player reads the duck for every chunk it plays.
        val player = LocalRadioPlayer().apply { volumePercent = 80; adVolumePercent = 50; adAudible = true }
        SpeechOnAir.reset()
        assertEquals(40, player.effectivePercent())
    }
}
