package com.zenvovan.fm.host

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import kotlin.math.log10
import kotlin.text.Charsets

/**
 * Play/stop for the laptop's online radio. Streams the remote relay
 * `GET {url}/live?p=<pass>&lang=en` over a javax.sound.sampled SourceDataLine:
 * skips the relay's 44-byte WAV header, then plays the 22050Hz mono signed-16 LE
 * PCM stream with master-gain volume (the player volume scaled by any ad/speech duck).
 * The loop ends when the stream ends or playback is stopped.
 */
class LocalRadioPlayer {

    /**
     * Written by the player thread and read from other threads, hence the volatile fields.
     */
    @Volatile var state: LocalRadioState = LocalRadioState.IDLE
        private set
    @Volatile var stationName: String = Product.DEFAULT_STATION
        private set
    @Volatile var error: String? = null
        private set
    fun setUiError(msg: String?) { error = msg }

    /**
     * Values outside 0…100 are clamped when the gain is applied.
     */
    @Volatile var volumePercent: Int = 80  // 0…100 — read by the stream loop each chunk
    @Volatile var adAudible: Boolean = false
    @Volatile var adVolumePercent: Int = 0

    /** The current run's stop flag; each [play] gets its own, so a stopped stream never resumes. */
    @Volatile private var stopFlag = AtomicBoolean(false)
    private var thread: Thread? = null

    fun stop() {
        stopFlag.set(true); thread?.interrupt(); thread = null; state = LocalRadioState.IDLE
    }

    /** Connect to `{url}/live?p=<pass>&lang=en` and play. */
    fun play(baseUrl: String, passcode: String, onTick: () -> Unit = {}) {
        // stop() first so any earlier stream thread sees its stop flag; this run gets a fresh one.
        stop(); val stopped = AtomicBoolean(false); stopFlag = stopped
        state = LocalRadioState.CONNECTING; error = null; onTick()
        val url = baseUrl.trimEnd('/')
        val pass = passcode.trim()
        thread = Thread({
            // Closed in the finally below, so a read or write that throws still releases the line.
            var opened: SourceDataLine? = null
            try {
                // Station name for the pill, from /health.
                val h = httpGet("$url/health")
                if (h.code == 200) Regex("\"station\"\\s*:\\s*\"([^\"]*)\"").find(h.body)
                    ?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { stationName = it }
                val enc = URLEncoder.encode(pass, Charsets.UTF_8)
                val live = openStream("$url/live?p=$enc&lang=en")
                if (live.code == 401) { error = "Wrong passcode"; state = LocalRadioState.IDLE; onTick(); return@Thread }
                if (live.code == 429) { error = "Too many wrong tries — wait and retry"; state = LocalRadioState.IDLE; onTick(); return@Thread }
                // Redirects are not followed, so a 3xx also lands here as "Host not reachable".
                if (live.code !in 200..299) { error = "Host not reachable (${live.code})"; state = LocalRadioState.IDLE; onTick(); return@Thread }
                val input = live.stream ?: run { error = "No audio"; state = LocalRadioState.IDLE; onTick(); return@Thread }
                input.use { raw ->
                    val stream = BufferedInputStream(raw)
                    // Skip the WAV header (44 bytes).
                    stream.readNBytes(44)
                    // Must match the skipped header's stream: 22050 Hz, 16-bit, mono, signed,
                    // little-endian.
                    val format = AudioFormat(Audio.RATE.toFloat(), 16, 1, true, false)
                    val line = AudioSystem.getSourceDataLine(format).also { opened = it }
                    // 44100 bytes is one second of audio: 22050 frames of 2 bytes.
                    line.open(format, Audio.BYTES_PER_SEC)
                    applyVolume(line, effectivePercent())
                    line.start()
                    state = LocalRadioState.PLAYING; onTick()
                    val buf = ByteArray(4096)
                    while (!stopped.get()) {
                        val n = stream.read(buf)
                        if (n < 0) break
                        if (n == 0) continue
                        // Re-read every chunk, so volume or duck changes apply within about 93 ms
                        // (4096 bytes = 2048 frames / 22050 Hz).
                        applyVolume(line, effectivePercent())
                        var off = 0
                        while (off < n && !stopped.get()) {
                            val w = line.write(buf, off, n - off)
                            if (w <= 0) break
                            off += w
                        }
                    }
                    // drain() blocks until the buffered audio (up to one second) has played.
                    line.drain(); line.stop(); line.close()
                }
            } catch (e: Exception) {
                // A stop interrupts the thread, so exceptions after a stop are not reported.
                if (!stopped.get()) error = e.message?.take(120) ?: "Playback failed"
            } finally {
                runCatching { opened?.close() }
                // Also runs after the early returns above, so those paths call onTick twice. A
                // stopped run leaves the state to stop() and any newer run.
                if (!stopped.get()) state = LocalRadioState.IDLE
                onTick()
            }
        }, "arz-local-radio").apply { isDaemon = true; start() }
    }

    /** Player volume scaled by the ad/speech duck. */
    fun effectivePercent(): Int = RadioDuck.level(
        volumePercent, adVolumePercent, adAudible, SpeechOnAir.active()
    )

    /** Master gain for this chunk: 0 → minimum, else 20·log10(pct/100) dB. */
    private fun applyVolume(line: SourceDataLine, pct: Int) {
        try {
            if (!line.isControlSupported(FloatControl.Type.MASTER_GAIN)) return
            val ctl = line.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
            val p = pct.coerceIn(0, 100) / 100.0
            // log10(0) is negative infinity, so near-zero maps straight to the minimum; 50% gives
            // 20·log10(0.5) ≈ −6.02 dB.
            val db = if (p <= 0.0001) ctl.minimum
            else (20.0 * log10(p)).toFloat().coerceIn(ctl.minimum, ctl.maximum)
            ctl.value = db
        } catch (_: Throwable) { /* ignored; the gain stays as it was */ }
    }

    private data class HttpStream(val code: Int, val stream: InputStream?)

    private fun openStream(url: String): HttpStream {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 15000
        conn.instanceFollowRedirects = false
        val code = conn.responseCode
        /**
         * On success the caller owns the stream and closes it; on failure the error body is
         * discarded and the connection released here.
         */
        return if (code in 200..299) HttpStream(code, conn.inputStream)
        else { conn.errorStream?.close(); conn.disconnect(); HttpStream(code, null) }
    }

    private fun httpGet(url: String): HttpBody {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 5000
        conn.instanceFollowRedirects = false
        return try {
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText() ?: ""
            HttpBody(code, body)
        } finally {
            conn.disconnect()
        }
    }

    private data class HttpBody(val code: Int, val body: String)
}
