package com.zenvovan.fm.host

import java.time.LocalDateTime
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Fires schedule entries at their local wall-clock time.
 *
 * [tick] is public so callers can drive time by hand; with autoStart it is
 * also called from a 20 s background poll. Each entry fires at most once per
 * minute via the fired-keys set, pruned to the current minute each tick.
 */
class ScheduleRunner(
    val store: ScheduleStore,
    private val say: (lang: String, text: String) -> Unit,
    private val activeLanguages: () -> List<String>,
    private val music: MusicController?,
    private val log: (String) -> Unit = {},
    private val now: () -> LocalDateTime = LocalDateTime::now,
    autoStart: Boolean = true,
    /** Whether music is on; the music actions do nothing when it is off. */
    private val musicActive: Boolean = true,
) : AutoCloseable {

    companion object {
        val ACTIONS = setOf("SAY", "MUSIC_ON", "MUSIC_OFF", "MUSIC_VOLUME", "NEXT_TRACK")
    }

    private val fired = HashSet<String>()
    private val timer: ScheduledExecutorService? =
        if (!autoStart) null
        else Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "arz-schedule").apply { isDaemon = true }
        }.also {
            // runCatching keeps one failing tick from cancelling later runs; a 20 s delay normally
            // gives every minute a tick.
            it.scheduleWithFixedDelay({ runCatching { tick() } }, 5, 20, TimeUnit.SECONDS)
        }

    /** Runs the entries due in the current minute and returns their ids. */
    @Synchronized
    fun tick(): List<String> {
        // Truncating to the minute gives every tick within that minute the same key.
        val t = now().withSecond(0).withNano(0)
        val key = t.toString()
        fired.removeIf { !it.startsWith(key) }  // drop keys from earlier minutes
        // add returns false for a key already present, so repeat ticks in one minute skip it.
        val due = store.entries().filter { it.matches(t) && fired.add("$key|${it.id}") }
        // A failing entry is logged, stays marked fired, and does not stop the rest.
        for (e in due) runCatching { run(e) }
            .onFailure { log("schedule ${e.id} failed: ${it.message}") }
        return due.map { it.id }
    }

    fun upcoming(n: Int = 5, from: LocalDateTime = now()): List<Pair<LocalDateTime, ScheduleEntry>> {
        val start = from.withSecond(0).withNano(0)
        return store.entries()
            .filter { it.enabled && it.valid() }
            .mapNotNull { e ->
                (0..7).asSequence()
                    .map { d -> start.toLocalDate().plusDays(d.toLong()).atTime(e.localTime()!!) }
                    .firstOrNull { !it.isBefore(start) && it.dayOfWeek in e.dayOfWeeks() }
                    ?.let { it to e }
            }
            .sortedBy { it.first }
            .take(n)
    }

    private fun run(e: ScheduleEntry) {
        log("schedule: ${e.label()}")
        val music = music?.takeIf { musicActive }
        when (e.action) {
            "SAY" -> {
                val langs = if (e.lang == "all") activeLanguages() else listOf(e.lang)
                for (lang in langs) say(lang, e.text!!)
            }
            "MUSIC_ON" -> music?.store?.setPlaying(true)
            "MUSIC_OFF" -> music?.store?.setPlaying(false)
            "MUSIC_VOLUME" -> music?.store?.setVolume(e.value!!, true)
            "NEXT_TRACK" -> music?.player?.skip()
        }
    }

    // Does nothing when autoStart was false.
    override fun close() { timer?.shutdownNow() }
}
