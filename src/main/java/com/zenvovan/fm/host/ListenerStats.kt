package com.zenvovan.fm.host

import java.io.File
import java.time.LocalDate
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Daily listener tallies, kept in [file] as a [StatsFile] (null = memory only). [sample] is called
 * once a minute with the listeners per language.
 */
class ListenerStats(private val file: File?) {
    private val days = LinkedHashMap<String, DayStats>()
    private var last: Map<String, Int> = emptyMap()

    init {
        // A missing or unreadable file starts empty.
        file?.takeIf { it.isFile }?.let { f ->
            runCatching { json.decodeFromString<StatsFile>(f.readText()) }.getOrNull()
                ?.days?.forEach { days[it.date] = it }
        }
    }

    /** Adds one minute of [counts] (language → listeners) to today. */
    @Synchronized
    fun sample(counts: Map<String, Int>) {
        val d = day()
        val total = counts.values.sum()
        // A join is a rise in a language's count since the previous sample.
        val joins = counts.entries.sumOf { (l, n) -> maxOf(0, n - (last[l] ?: 0)) }
        last = counts
        days[d.date] = d.copy(
            peak = maxOf(d.peak, total),
            listenerMinutes = d.listenerMinutes + total,
            minutesWithListeners = d.minutesWithListeners + if (total > 0) 1 else 0,
            byLanguage = (d.byLanguage.keys + counts.keys).associateWith { (d.byLanguage[it] ?: 0) + (counts[it] ?: 0) },
            joins = d.joins + joins,
        )
    }

    @Synchronized
    fun save() {
        val f = file ?: return
        f.parentFile?.mkdirs()
        f.writeText(json.encodeToString(StatsFile(days = days.values.toList())))
    }

    /** Today's tally (empty when nothing was sampled yet). */
    @Synchronized
    fun day(): DayStats = LocalDate.now().toString().let { days[it] ?: DayStats(it) }

    /** The last [days] days, today included, added up; dated "first..today". */
    @Synchronized
    fun summary(days: Int): DayStats {
        val to = LocalDate.now()
        val from = to.minusDays((days - 1).toLong())
        val rows = this.days.values.filter { LocalDate.parse(it.date) in from..to }
        return DayStats(
            date = "$from..$to",
            peak = rows.maxOfOrNull { it.peak } ?: 0,
            listenerMinutes = rows.sumOf { it.listenerMinutes },
            minutesWithListeners = rows.sumOf { it.minutesWithListeners },
            byLanguage = rows.flatMap { it.byLanguage.entries }.groupBy({ it.key }, { it.value }).mapValues { it.value.sum() },
            joins = rows.sumOf { it.joins },
        )
    }

    /** Every kept day, oldest first. */
    @Synchronized
    fun all(): List<DayStats> = days.values.sortedBy { it.date }

    /** One line for the diagnostics report. */
    fun todayLine(): String = day().let {
        "today peak ${it.peak}, ${it.listenerMinutes} listener-minutes, ${it.joins} joins"
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** `listener-stats.json` beside the config file; null without one. */
        fun fileBeside(configFile: File?): File? =
            configFile?.absoluteFile?.parentFile?.let { File(it, "listener-stats.json") }
    }
}
