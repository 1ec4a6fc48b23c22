package com.zenvovan.fm.host

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Starts, serves, and recycles the broadcast "channels" — one [Broadcaster] per
 * active language, each with its own (lazy) encoder.
 *
 *  - no channel exists until its first request  (open on demand)
 *  - a channel stops ~[idleGraceMs] after its last listener leaves, or once
 *    its hold time has passed (stop when idle).
 */
class ChannelManager(
    /** Currently-enabled language codes (read on each call). */
    private val enabled: () -> List<String>,
    private val idleGraceMs: Long = 3_000L,
    /** Builds the per-channel encoder; LAZY via a delegate (created on first use). Null = no audio. */
    private val encoderFactory: ((Broadcaster) -> StreamEncoder?)? = null,
    /** Builds a channel's broadcaster. */
    private val broadcasterFactory: () -> Broadcaster = { Broadcaster() },
    var log: (String) -> Unit = {},
    /** Called with the language whenever a channel is newly started. */
    var onStart: (String) -> Unit = {},
    private val defaultLang: () -> String = { "en" },
) : AutoCloseable {

    /** One live channel. */
    inner class Channel(val lang: String) {
        val broadcaster: Broadcaster = broadcasterFactory()

        /** The source encoder. Created lazily on first use (see [encoder]). */
        val encoder: StreamEncoder? by lazy { encoderFactory?.invoke(broadcaster) }

        var listeners = 0
        // Timestamp until which this channel must keep running even with no listeners.
        var holdUntil = 0L
        var stopTask: ScheduledFuture<*>? = null
        // True once the encoder was ever handed out; only then is it closed with the channel.
        var encoderStarted = false
        fun close() {
            // Reading the lazy encoder would create it, so it is only touched when it was handed
            // out.
            if (encoderStarted) encoder?.close()
            broadcaster.close()
        }
    }

    private val channels = LinkedHashMap<String, Channel>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "arz-channels").apply { isDaemon = true }
    }

    /** Enabled + supported codes, falling back to English when none remain. */
    fun enabledLanguages(): List<String> =
        enabled().filter { it in Announcer.languages }.distinct().ifEmpty { listOf("en") }

    /** Resolve a request path segment to an enabled language; null if it is not enabled. */
    fun resolve(lang: String?): String? {
        val en = enabledLanguages()
        if (lang.isNullOrBlank()) {
            val d = defaultLang()
            // The fallback order is the configured default, then English, then the first enabled
            // code.
            return if (d in en) d else if ("en" in en) "en" else en.first()
        }
        val code = lang.lowercase()
        return if (code in en) code else null
    }

    @Synchronized
    private fun open(lang: String): Channel {
        var fresh = false
        // The getOrPut block runs only on insert, so fresh marks a newly created channel.
        val c = channels.getOrPut(lang) {
            log("channel $lang started"); fresh = true; Channel(lang)
        }
        // Notify about a newly started channel; failures of the callback are ignored.
        if (fresh) runCatching { onStart(lang) }
        // Reopening cancels any pending stop without interrupting one already running. A running
        // stop then waits on the lock and sees the new listener or hold.
        c.stopTask?.cancel(false); c.stopTask = null
        return c
    }

    @Synchronized
    fun acquire(lang: String): Channel = open(lang).also { it.listeners++ }

    @Synchronized
    fun release(c: Channel) { c.listeners--; scheduleStopIfIdle(c) }

    /** Keep the channel alive for at least [holdMs] even with zero listeners. */
    @Synchronized
    fun touch(lang: String, holdMs: Long = 20_000L): Channel {
        val c = open(lang)
        c.holdUntil = maxOf(c.holdUntil, System.currentTimeMillis() + holdMs)
        scheduleStopIfIdle(c)
        return c
    }

    /** Hands out the channel's encoder and marks it as started. */
    @Synchronized
    fun encoder(c: Channel): StreamEncoder? { c.encoderStarted = true; return c.encoder }

    // Callers already hold the monitor, so listeners and stopTask are read consistently.
    private fun scheduleStopIfIdle(c: Channel) {
        if (c.listeners > 0) return
        c.stopTask?.cancel(false)
        // The wait is the idle grace or the remaining hold, whichever is longer. With a 20,000 ms
        // hold that has 15,000 ms left and a 3,000 ms grace, it waits 15,000 ms. An expired hold
        // gives a negative remainder, so the grace wins.
        val wait = maxOf(idleGraceMs, c.holdUntil - System.currentTimeMillis())
        c.stopTask = timer.schedule({ stopIfIdle(c) }, wait, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun stopIfIdle(c: Channel) {
        // The identity check makes a stale stop task for a channel that was already removed and
        // reopened under the same language a no-op, so it never closes the newer channel.
        if (c.listeners > 0 || channels[c.lang] !== c) return
        // Still held — stay up and re-check once the hold elapses.
        if (c.holdUntil > System.currentTimeMillis()) { scheduleStopIfIdle(c); return }
        channels.remove(c.lang)
        c.close()
        log("channel ${c.lang} stopped (no listeners)")
    }

    // ---- observability ----
    @Synchronized fun activeLanguages(): List<String> = channels.keys.toList()
    @Synchronized fun channel(lang: String): Channel? = channels[lang]
    /** Listeners per enabled language (0 for not-running). */
    @Synchronized fun listenerCounts(): Map<String, Int> =
        enabledLanguages().associateWith { channels[it]?.listeners ?: 0 }
    @Synchronized fun totalListeners(): Int = channels.values.sumOf { it.listeners }

    @Synchronized
    override fun close() {
        // The timer stops first so no queued stop runs while the channels are being closed.
        timer.shutdownNow()
        channels.values.forEach { it.close() }
        channels.clear()
    }
}
