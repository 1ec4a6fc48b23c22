/*
 * A Compose screen that lists the stored schedule entries, previews the next firings and builds
 * new entries from form fields. Entries live in a ScheduleStore whose file sits beside the station
 * config file. Each add or remove writes through the store and then re-reads the whole list into
 * the entries state, so the list shows what was saved. The preview asks a ScheduleRunner over the
 * same store for upcoming firings. Most store and runner calls are wrapped in runCatching, so
 * failures become an empty list, a log line or an on-screen message.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter

/** Schedule tab: the list of entries, a form to add one, and the next
 *  firings. New announcements start with "all" as the language. */
@Composable
fun ScheduleScreen(uiLang: String, log: (String) -> Unit, modifier: Modifier = Modifier) {
    fun tr(k: String) = HostStrings.t(uiLang, k)

    // Remembered, so one store instance lives for as long as this composable stays in the
    // composition.
    val store = remember { ScheduleStore(ScheduleStore.fileBeside(StationConfig.defaultFile())) }
    // Only for the preview (upcoming()) -- the callbacks stay empty.
    val runner = remember { ScheduleRunner(store, { _, _ -> }, { emptyList() }, null, autoStart = false) }
    // A failing first read leaves the list empty instead of breaking the screen.
    var entries by remember { mutableStateOf(runCatching { store.entries() }.getOrElse { emptyList() }) }

    // On Add, "ALL" (any case) becomes ScheduleEntry.ALL_DAYS; any other text is split into day
    // tokens.
    var days by remember { mutableStateOf("ALL") }
    var time by remember { mutableStateOf("09:00") }
    var action by remember { mutableStateOf("SAY") }
    var text by remember { mutableStateOf("") }
    // Kept while the SAY fields are hidden, so switching actions and back keeps the typed
    // language.
    var lang by remember { mutableStateOf("all") }
    var volume by remember { mutableStateOf("50") }
    var error by remember { mutableStateOf<String?>(null) }
    // Prints an abbreviated weekday and 24-hour time, such as "Mon 09:00".
    val fmt = remember { DateTimeFormatter.ofPattern("EEE HH:mm") }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("sched.title"), style = MaterialTheme.typography.titleLarge)
        Text(tr("sched.note"), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)

        Text(tr("sched.next"), style = MaterialTheme.typography.titleMedium)
        // Not remembered, so it is recomputed on every recomposition, including each keystroke in
        // the form; at most 5 firings are asked for.
        val up = runCatching { runner.upcoming(5) }.getOrDefault(emptyList())
        if (up.isEmpty()) Text(tr("sched.none"), style = MaterialTheme.typography.bodySmall)
        up.forEach { (at, e) ->
            Text("${fmt.format(at)} — ${e.label()}", style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider()
        entries.forEach { e ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Entries whose valid() is false are still listed, with a warning mark, and can
                // still be removed.
                Text(e.label() + if (e.valid()) "" else "  ⚠",
                    modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // If remove fails, the error is logged, but the list is still reloaded and
                // "removed" is still logged.
                TextButton(onClick = {
                    runCatching { store.remove(e.id) }
                        .onFailure { log("schedule: " + it.message) }
                    entries = runCatching { store.entries() }.getOrElse { emptyList() }
                    log("schedule: removed " + e.label())
                }) { Text(tr("sched.remove")) }
            }
        }

        HorizontalDivider()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            OutlinedTextField(days, { days = it }, label = { Text(tr("sched.days")) },
                modifier = Modifier.weight(1f), singleLine = true, colors = hostTextFieldColors())
            OutlinedTextField(time, { time = it }, label = { Text(tr("sched.time")) },
                modifier = Modifier.width(140.dp), singleLine = true, colors = hostTextFieldColors())
        }
        Text(tr("sched.action"), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // Sorting gives a stable chip order whatever order ACTIONS has.
            ScheduleRunner.ACTIONS.sorted().forEach { a ->
                FilterChip(selected = action == a, onClick = { action = a },
                    label = { Text(a.lowercase().replace('_', ' ')) })
            }
        }
        if (action == "SAY") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                OutlinedTextField(text, { text = it }, label = { Text(tr("sched.text")) },
                    modifier = Modifier.weight(1f), colors = hostTextFieldColors())
                OutlinedTextField(lang, { lang = it }, label = { Text(tr("sched.lang")) },
                    modifier = Modifier.width(160.dp), singleLine = true, colors = hostTextFieldColors())
            }
        }
        if (action == "MUSIC_VOLUME") {
            OutlinedTextField(volume, { volume = it }, label = { Text(tr("sched.value")) },
                singleLine = true, colors = hostTextFieldColors())
        }
        // Example: days "mon, wed" splits on ',' and ' ' into "mon", "", "wed"; trimming,
        // uppercasing and dropping empties gives ["MON", "WED"]. An empty lang becomes "all", and
        // volume "abc" gives a null value. Only SAY entries need lang to be "all" or one of
        // Announcer.languages. All other actions skip that check. newId() is the one store call
        // here that runCatching does not wrap.
        Button(onClick = {
            val d = days.trim().uppercase()
            val dayList = if (d == "ALL") ScheduleEntry.ALL_DAYS
                          else days.split(',', ' ').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
            val e = ScheduleEntry(store.newId(), dayList, time.trim(), action,
                text = if (action == "SAY") text.trim() else null,
                lang = lang.trim().lowercase().ifEmpty { "all" },
                value = if (action == "MUSIC_VOLUME") volume.trim().toIntOrNull() else null)
            if (e.valid() && (e.action != "SAY" || e.lang == "all" || e.lang in Announcer.languages)) {
                // On success only the text field is cleared, so days, time and action stay set for
                // the next entry. The list is reloaded either way.
                runCatching { store.add(e) }
                    .onSuccess { error = null; text = ""; log("schedule: added " + e.label()) }
                    .onFailure { error = it.message }
                entries = runCatching { store.entries() }.getOrElse { emptyList() }
            } else error = tr("sched.invalid")
        }) { Text(tr("sched.add")) }
        // Shows the store's exception message or the invalid-entry text until the next successful
        // add clears it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
