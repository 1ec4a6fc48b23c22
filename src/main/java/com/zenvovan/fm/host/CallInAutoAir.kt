package com.zenvovan.fm.host

import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.LocalDate
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Unattended ON-AIR flow for listener call-ins: thank every listener on air
 * and answer the question with the AI brain. It chains the existing pieces in
 * the broadcaster queue:
 *
 *   intro jingle -> listener's question clip -> [wait if a clip is on air] ->
 *   AI answer (or thank-you fallback) -> done.
 *
 * The worker is an instance method, so [tick] / [process] can also run
 * synchronously with a fake [AiHttp]. Every step degrades (no key -> thank-you
 * clip; AI failure or timeout -> thank-you; recording not a playable wav ->
 * skipped quietly) and the outcome is always written onto the queue item's
 * `note`.
 */
class CallInAutoAir(
    private val queue: CallInQueue,
    private val channels: ChannelManager,
    private val tts: TtsEngine,
    private val keysDir: File,
    private val http: AiHttp = JdkAiHttp(Duration.ofSeconds(45)),
    /** The station name to say; null means "say no name". */
    private val station: () -> String? = { "Sample Station" },
    private val whiteLabel: () -> Boolean = { false },
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val pollMs: Long = 2_000,
    private val idleWaitMs: Long = 180_000,
    private val aiTimeoutMs: Long = 120_000,
    // never air a question older than this - a stale pending item must not
    // play a voiceless "listener is asking" intro on air
    private val freshMs: Long = 10 * 60 * 1_000,
    startThread: Boolean = true,
) : AutoCloseable {

    val keys = AiKeyStore(keysDir)
    val brain = CallInAiBrain(keys, http, { AiRoomSettings.load(keysDir) }, ::emit)

    private fun emit(msg: String) {
        log(msg)
        CallInFileLog.append(keysDir, msg)
    }
    private val introDir = File(queue.dir, "intros")
    @Volatile var settings = CallInAirSettings.load(queue.dir)
        private set
    @Volatile var status: String = "Waiting for call-ins."
        private set

    private val attempted = Collections.synchronizedSet(HashSet<String>())
    // A single thread means call-ins air one at a time. process blocks here during waitUntilFree
    // and the AI wait.
    private val worker = Executors.newSingleThreadScheduledExecutor {
            r -> Thread(r, "arz-callin-air").apply { isDaemon = true } }
    // the AI call runs off the worker thread with a hard timeout so a hung
    // AI request can never block the on-air flow
    private val aiPool = Executors.newCachedThreadPool {
            r -> Thread(r, "arz-callin-ai").apply { isDaemon = true } }

    init {
        if (startThread) {
            // A fixed delay, not a fixed rate: the next poll starts pollMs after a whole call-in
            // has finished. Any exception is logged and polling continues.
            worker.scheduleWithFixedDelay({
                runCatching { tick() }.onFailure { emit("call-in auto: ${it.javaClass.simpleName}") }
            }, pollMs, pollMs, TimeUnit.MILLISECONDS)
            // pre-warm the cached intro/thank-you clips for every supported
            // language on a background thread, so the first on-air call-in
            // doesn't pay a TTS synthesis stall. Only for the "free" voice
            // engine - keyed engines are not warmed. Failures are ignored;
            // the on-demand path synthesizes per call-in.
            if (AiRoomSettings.load(keysDir).voiceEngine == "free") {
                aiPool.execute {
                    runCatching {
                        for (l in Announcer.languages) {
                            introClip(l)
                            thanksClip(l)
                            thanksFailedClip(l)
                        }
                    }
                }
            }
        }
    }

    fun setAutoOnAir(on: Boolean) {
        settings = settings.copy(autoOnAir = on)
        // A failed save is ignored. The new setting still applies in memory until restart.
        runCatching { CallInAirSettings.save(settings, queue.dir) }
        emit("call-in Auto on-air ${if (on) "ON" else "OFF"}")
    }

    /** One poll: pick the oldest fresh, not-yet-attempted pending item with the
     *  flow on, process it (synchronous). Returns true if an item was
     *  processed. Stale items are never aired. */
    fun tick(): Boolean {
        if (!settings.autoOnAir) return false
        val now = clock()
        val item = queue.pending()
            .filter { it.id !in attempted && now - it.at <= freshMs }
            .minByOrNull { it.at }
            ?: return false
        // Marked before processing, so an item whose processing throws is never picked up again by
        // tick. Stale items are only skipped, never marked done, and stay pending.
        attempted += item.id
        process(item)
        return true
    }

    /** Channels that must broadcast this call-in: its station (if still
     *  installed), else all active stations. */
    fun targets(item: CallInItem): List<String> {
        // A call-in without its own channel falls back to its language's channel.
        val want = item.channel ?: item.language
        return if (channels.channel(want) != null) listOf(want) else channels.activeLanguages()
    }

    fun process(item: CallInItem) {
        val lang = CallInScript.lang(item.language)
        val stationName = runCatching { station() }.getOrNull()
        val targets = targets(item)
        if (targets.isEmpty()) {
            // Nobody was listening on any channel - skip airing and the AI
            // round-trip entirely.
            queue.markDone(item.id, "Not aired: nobody was listening (no AI used).")
            emit("call-in ${item.id}: nobody listening - not aired, no AI call")
            status = "Last: nobody listening, not aired."
            return
        }
        // kick off the AI answer FIRST (don't wait for a free moment to THINK);
        // it runs in parallel with the "waiting for..." below
        val audio = runCatching { item.file.readBytes() }.getOrNull()
        val ai = aiPool.submit(Callable<CallInAiBrain.Result> {
            when {
                audio == null -> CallInAiBrain.Result.Failed("recording missing")
                !brain.hasKey() -> CallInAiBrain.Result.NoKey // skip the call entirely
                // Checked last, so the daily budget is spent only when there is a recording and a
                // key.
                !takeAiBudget() ->
                    CallInAiBrain.Result.Failed("daily AI limit (${settings.maxAiPerDay}) reached")
                else -> runCatching { brain.answer(audio, mimeOf(item.file), lang, stationName) }
                    .getOrElse { CallInAiBrain.Result.Failed("AI error (${it.javaClass.simpleName})") }
            }
        })
        queue.setNote(item.id, "Waiting for the current announcement to finish…")
        status = "Call-in from ${item.listenerName}: waiting for a free moment on air."
        waitUntilFree(targets)
        // Queue the "intro + question" as ONE atomic enqueue per broadcaster,
        // so no other clip can slip in between the intro and the question.
        val question = audio?.let { runCatching { Audio.fromWav(it).loudForAir() }.getOrNull() }
        val first = listOfNotNull(
            gap(400), introClip(lang, stationName), gap(300), question, gap(300))
        for (l in targets) channels.channel(l)?.broadcaster?.enqueueAll(first)
        queue.setNote(item.id, "On air: intro + question playing…")
        status = "On air: ${item.listenerName}'s question."
        emit("call-in ${item.id}: on air [${targets.joinToString(",")}] intro + question" +
            if (question == null) " (recording not playable)" else "")

        // The timeout counts from here, after the wait for a free moment, so the AI call can run
        // for up to idleWaitMs plus aiTimeoutMs. A timeout, an interrupt or an exception thrown
        // inside the task all land in getOrElse.
        val result = runCatching { ai.get(aiTimeoutMs, TimeUnit.MILLISECONDS) }
            .getOrElse {
                // Interrupts the AI thread so a late answer is dropped rather than aired.
                ai.cancel(true)
                CallInAiBrain.Result.Failed("AI took too long")
            }
        val (clip, note) = when (result) {
            is CallInAiBrain.Result.Answer -> {
                // a spoken-answer failure must degrade to the thank-you clip
                // (like the no-key / generic-failure paths)
                val spoken = runCatching { voice(result.text, result.lang, true) }
                    .getOrNull()?.takeIf { it.pcm.isNotEmpty() }
                if (spoken != null) {
                    // The transcript is cut to 80 characters to keep the note short.
                    val by = result.transcript?.let { ": \"${it.take(80)}\"" } ?: ""
                    spoken to "Aired + AI answer (${result.engine})$by"
                } else {
                    thanksFailedClip(lang) to "Aired; AI answer could not be spoken - thank-you played."
                }
            }
            CallInAiBrain.Result.NoKey -> {
                emit("call-in ${item.id}: no Gemini key saved - played the thank-you " +
                    "instead of an AI answer (add a free Gemini key in the Call-in tab)")
                thanksFailedClip(lang) to "Aired + thank-you (no AI key)."
            }
            is CallInAiBrain.Result.Failed -> {
                emit("call-in ${item.id}: AI answer skipped (${result.why}) - thank-you played")
                thanksFailedClip(lang) to "Aired + thank-you (${result.why})."
            }
        }
        for (l in targets) channels.channel(l)?.broadcaster?.enqueueAll(
            listOf(clip, gap(500)))
        queue.markDone(item.id, note)
        status = "Last: $note"
        emit("call-in ${item.id}: done - $note")
    }

    private fun waitUntilFree(targets: List<String>) {
        val until = clock() + idleWaitMs
        while (clock() < until) {
            if (targets.none { channels.channel(it)?.broadcaster?.busy() == true }) return
            // Polls every 250 ms. close() interrupts this sleep, which ends the current tick.
            Thread.sleep(250)
        }
        // timed out waiting: air anyway (a forever-busy channel must not wedge
        // the whole auto flow) - the intro queues behind whatever is playing
    }

    private var aiDay = ""
    private var aiToday = 0

    @Synchronized
    private fun takeAiBudget(): Boolean {
        val day = LocalDate.now().toString()
        // The counter resets when the local calendar date changes. Calls run on aiPool threads,
        // hence @Synchronized.
        if (day != aiDay) { aiDay = day; aiToday = 0 }
        if (aiToday >= settings.maxAiPerDay) return false
        aiToday++
        return true
    }

    private fun mimeOf(f: File): String = when (f.extension.lowercase()) {
        "m4a" -> "audio/mp4"
        "mp3" -> "audio/mp3"
        "3gp" -> "audio/3gpp"
        else -> "audio/wav"
    }

    // Converts milliseconds to a byte count of silence at 44100 bytes per second, then shr 1 shl 1
    // rounds down to an even length; gap(10) gives 441, stored as 440, and gap(300) gives 13230.
    private fun gap(ms: Int) = AudioClip(ByteArray(Audio.BYTES_PER_SEC * ms / 1000 shr 1 shl 1))

    // The spoken line is run through SpokenBrand.normalize before it reaches
    // AiMasterRoom.speak or the local TTS fallback.
    private fun voice(text: String, lang: String, male: Boolean): AudioClip =
        AiMasterRoom.speak(
            AiRoomSettings.load(keysDir).copy(hostVoice = if (male) "male" else "female"),
            keys, http, SpokenBrand.normalize(text, lang),
            free = { tts.synthesize(SpokenBrand.normalize(text, lang), lang) },
        ).clip.loudForAir()

    /** Intro/thank-you clips live under the station dir and are synthesized
     *  only when not cached. [allowOverride] is false for a white-label
     *  station, so an owner-provided custom clip is not used there. */
    private fun cached(kind: String, lang: String, text: String, male: Boolean, allowOverride: Boolean = true): AudioClip {
        introDir.mkdirs()
        if (allowOverride) {
            // owner override first: a custom per-station clip wins, used as-
            // is (no TTS, never re-cached over)
            val custom = File(introDir, "$kind-$lang.wav")
            if (custom.isFile) {
                // The return inside runCatching leaves cached directly. An unreadable custom file
                // falls through to the cached copy, then to synthesis.
                runCatching { return Audio.fromWav(custom.readBytes()) }
            }
        }
        val f = cacheFile(kind, lang, text)
        if (f.isFile) {
            runCatching { return Audio.fromWav(f.readBytes()) }
        }
        // synthesize and cache; only ONE file is kept per kind+lang, older
        // content-hashed variants are pruned so they don't pile up
        // A failed synthesis gives an empty clip, so the call-in still airs and is marked done.
        val clip = runCatching { voice(text, lang, male) }.getOrElse { AudioClip(ByteArray(0)) }
        // An empty clip is not written, so the next call tries synthesis again instead of caching
        // silence.
        if (clip.pcm.isNotEmpty()) {
            runCatching {
                f.writeBytes(Audio.pcmWav(clip.pcm))
                introDir.listFiles()
                    ?.filter { it.name.startsWith("$kind-$lang-") && it.name != f.name && it.name.endsWith(".wav") }
                    ?.forEach { it.delete() }
            }
        }
        return clip
    }

    /** Where [cached] reads/writes the synthesized WAV for this exact
     *  kind/lang/voice-engine/text. Content-hashed (sha-256 of the spoken
     *  text), so a text change produces fresh audio. */
    fun cacheFile(kind: String, lang: String, text: String): File {
        // the voice engine is part of the name, so switching engine
        // re-synthesizes instead of serving the old engine's audio
        val engine = AiRoomSettings.load(keysDir).voiceEngine
        // A blank engine setting shares the "free" file names.
        val tag = engine.takeIf { it.isNotBlank() } ?: "free"
        // the text is hashed already-normalized so the cache key matches
        // what's actually spoken
        val spoken = SpokenBrand.normalize(text, lang)
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(spoken.toByteArray(Charsets.UTF_8))
            .take(5).joinToString("") { "%02x".format(it) }
        return File(introDir, "$kind-$lang-$tag-$hash.wav")
    }

    fun introClip(lang: String, stationName: String? = runCatching { station() }.getOrNull()): AudioClip =
        cached("intro", CallInScript.lang(lang), CallInScript.intro(lang, stationName),
            false, allowOverride = !whiteLabel())

    fun thanksClip(lang: String): AudioClip =
        cached("thanks", CallInScript.lang(lang), CallInScript.thanks(lang), false)

    fun thanksFailedClip(lang: String): AudioClip =
        cached("thanks-failed", CallInScript.lang(lang), CallInScript.thanksFailed(lang), false)

    /** Location of the owner-replaceable intro/thanks clips. */
    fun introFile(kind: String, lang: String) = File(introDir, "$kind-$lang.wav")

    override fun close() {
        worker.shutdownNow()
        aiPool.shutdownNow()
    }
}
