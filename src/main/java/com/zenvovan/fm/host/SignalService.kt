/*
 * Turns incoming trade signals into spoken announcements for every active language channel. submit
 * drops repeated ids, enriches the signal from the open-trade book and logs one announcement per
 * language. Speech synthesis then runs on a single worker thread that queues the audio on that
 * channel's broadcaster. The log, the duplicate set and the counters are shared between caller
 * threads and that worker.
 */
package com.zenvovan.fm.host

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SignalService(
    private val tts: TtsEngine,
    private val channels: ChannelManager,
    private val opens: TradeOpenBook = TradeOpenBook.memory(),
) {
    // Remembers the most recent 1000 signal ids so duplicates are dropped.
    private val seen = object : LinkedHashMap<String, Boolean>() {
        // Insertion order is kept, so a repeated id does not refresh its place, and the oldest id
        // can be accepted again once it has been evicted.
        override fun removeEldestEntry(eldest: Map.Entry<String, Boolean>?) = size > 1000
    }

    /**
     * Newest announcement is first, and the log is trimmed to 50 entries under its own lock.
     */
    private val log = ArrayDeque<Announcement>()

    var onAnnouncement: (Announcement) -> Unit = {}

    /**
     * One thread runs the tasks in submission order, so the audio goes out in the order it was
     * queued, and the daemon flag lets the JVM exit while work is still pending.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "arz-tts").apply { isDaemon = true } }

    @Volatile var renders: Int = 0
        private set
    @Volatile var lastSignal: Pair<Long, String>? = null
        private set

    fun enrich(s: Signal): Signal = opens.enrich(s)

    fun say(lang: String, text: String) {
        worker.execute {
            // The channel is looked up again when the task runs, so speech for a channel removed
            // in the meantime is skipped.
            val ch = channels.channel(lang) ?: return@execute
            renders++
            val broadcaster = ch.broadcaster
            // Synthesis failures are silently dropped.
            runCatching { tts.synthesize(text, lang) }.fold({ broadcaster.enqueue(it) }, { })
        }
    }

    fun submit(s: Signal): Boolean {
        // A true result from put means the id was new; a duplicate returns false before any
        // logging or speech.
        synchronized(seen) { if (seen.put(s.id, true) != null) return false }
        val sig = enrich(s)
        // For example, symbol XAUUSD with action BUY is stored as "XAUUSD BUY" with the current
        // time, cut to 40 characters.
        lastSignal = System.currentTimeMillis() to "${sig.symbol} ${sig.action}".take(40)
        for (lang in channels.activeLanguages()) {
            val a = Announcement(sig, lang, Announcer.announce(sig, lang))
            synchronized(log) { log.addFirst(a); while (log.size > 50) log.removeLast() }
            worker.execute {
                val ch = channels.channel(lang) ?: return@execute
                renders++
                ch.broadcaster.enqueue(tts.synthesize(a.text, a.lang))
                // lastVoice is read on the worker right after this synthesis, so it describes the
                // voice that was just used.
                onAnnouncement.invoke(a.copy(voice = tts.lastVoice))
            }
        }
        return true
    }

    /**
     * Returns false if the language cannot be resolved or has no channel; a test signal skips the
     * duplicate check and enrichment.
     */
    fun submitTest(lang: String): Boolean {
        val l = channels.resolve(lang) ?: return false
        if (channels.channel(l) == null) return false
        // The nanoTime suffix gives each test its own id.
        val s = Signal("test-" + System.nanoTime(), "test", "XAUUSD", "BUY", 2385.40)
        val text = Announcer.testAnnounce(l)
        val a = Announcement(s, l, text, test = true)
        synchronized(log) { log.addFirst(a); while (log.size > 50) log.removeLast() }
        worker.execute {
            val ch = channels.channel(l) ?: return@execute
            renders++
            ch.broadcaster.enqueue(tts.synthesize(text, l))
            onAnnouncement.invoke(a.copy(voice = tts.lastVoice))
        }
        return true
    }

    fun recent(n: Int = 20, lang: String? = null): List<Announcement> =
        synchronized(log) { log.filter { lang == null || it.lang == lang }.take(n) }

    fun awaitIdle(timeoutMs: Long = 10_000) {
        // An empty task finishes only after every earlier task, since there is a single worker.
        // Get throws a TimeoutException when the wait exceeds timeoutMs.
        worker.submit { }.get(timeoutMs, TimeUnit.MILLISECONDS)
    }
}
