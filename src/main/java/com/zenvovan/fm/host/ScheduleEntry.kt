package com.zenvovan.fm.host

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.serialization.Serializable

/**
 * One entry of the schedule: on the given days at the given local time the
 * [ScheduleRunner] performs the action (speak the text, set music volume, ...).
 */
@Serializable
data class ScheduleEntry(
    val id: String,
    /** Day-of-week names, any of MON TUE WED THU FRI SAT SUN. */
    val days: List<String> = ALL_DAYS,
    /** Local time of day as HH:mm. */
    val time: String,
    /** One of ScheduleRunner.ACTIONS. */
    val action: String,
    /** Text to speak for the SAY action. */
    val text: String? = null,
    /** Locale for the SAY action, or "all". */
    val lang: String = "all",
    /** Numeric value for actions like MUSIC_VOLUME (0-100). */
    val value: Int? = null,
    val enabled: Boolean = true,
) {
    /** Parsed time of day, or null when [time] is not a valid HH:mm. */
    fun localTime(): LocalTime? = runCatching { LocalTime.parse(time.trim()) }.getOrNull()

    /** Parsed days, skipping unknown tokens (see [valid] for full validation). */
    fun dayOfWeeks(): Set<DayOfWeek> = days.mapNotNull { d ->
        DayOfWeek.entries.firstOrNull {
            // Only the first three letters count, case-insensitive, so "Monday", "mon" and "MON"
            // all give MONDAY; a shorter token takes the first day in Monday-first order that
            // starts with it.
            it.name.startsWith(d.trim().uppercase().take(3))
        }
    }.toSet()

    /** A runnable entry: parseable time/days and a known action with its inputs set. */
    fun valid(): Boolean {
        if (localTime() == null) return false
        // An empty list, or one where no token matches, leaves the entry invalid.
        if (dayOfWeeks().isEmpty()) return false
        if (action !in ScheduleRunner.ACTIONS) return false
        if (action == "SAY" && text.isNullOrBlank()) return false
        // A missing or out-of-range volume makes the entry invalid, not clamped.
        if (action == "MUSIC_VOLUME" && (value == null || value !in 0..100)) return false
        return true
    }

    /** Whether this entry should fire at the given instant (day + hh:mm match). */
    fun matches(t: LocalDateTime): Boolean =
        enabled && valid() && dayOfWeeks().contains(t.dayOfWeek) &&
            localTime()!!.hour == t.hour && localTime()!!.minute == t.minute

    /** Compact human summary. */
    fun label(): String {
        // SAY text is cut to 60 characters to keep the summary short.
        val what = when (action) {
            "SAY" -> "say \"${text.orEmpty().take(60)}\" (${lang})"
            "MUSIC_VOLUME" -> "music volume $value%"
            else -> action.lowercase().replace('_', ' ')
        }
        // Days are shown as written, not normalised.
        return "${days.joinToString(",")} $time $what"
    }

    companion object {
        val ALL_DAYS = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")
    }
}
