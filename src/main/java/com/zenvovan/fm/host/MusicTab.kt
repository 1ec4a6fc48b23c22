/*
 * Shows and edits the music playlist. When the station is live, the tab edits the running
 * station's store and player; otherwise it edits a store loaded from the music file beside the
 * config. rows and status are copies taken from the store. Each action changes the store and then
 * calls refresh, and a loop re-reads the store every two seconds, so a track the player moved on
 * to by itself also appears. While the volume slider is dragged, each value goes to the store
 * unpersisted; a single persisting write happens on release.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Music tab: the playlist under every channel (music.json beside the config). While live it
 *  edits the running station's store, else the saved one. */
@Composable
fun MusicTab(app: HostApp) {
    // Null while the station is not running; the Skip button and the player error both depend on
    // it.
    val music = app.runtime?.music
    // Keyed on music and the config file, so going live or stopping swaps between the live store
    // and the saved one.
    val store = remember(music, app.configFile) { music?.store ?: MusicStore.load(MusicStore.fileBeside(app.configFile)) }
    // Keyed on store, so a store swap resets both copies rather than showing rows from the
    // previous store.
    val rows = remember(store) { mutableStateOf(store.rows()) }
    val status = remember(store) { mutableStateOf(store.status(music?.player?.error)) }
    val link = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Reads rows and status together, so the list and the status line never show different moments
    // of the store.
    fun refresh() {
        rows.value = store.rows()
        status.value = store.status(music?.player?.error)
    }
    // The player moves on by itself: re-read the current track every couple of seconds.
    LaunchedEffect(store) {
        // Runs until the tab leaves the composition or store changes; either cancels the coroutine
        // inside delay.
        while (true) { refresh(); delay(2_000) }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L("Music"), style = MaterialTheme.typography.titleLarge)
        Text(L("Music plays under the speech of every channel.") + " " + L("Works") + ": " + MusicUrls.SUPPORTED +
            ". " + L("Not supported") + ": " + MusicUrls.NOT_SUPPORTED + ".",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        if (music == null) Text(L("Not on air now: changes are saved and play when the station goes live with music."),
            style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(link.value, { link.value = it }, label = { Text(L("WAV or MP3 link (http/https)")) },
                modifier = Modifier.weight(1f), singleLine = true, colors = hostTextFieldColors())
            // On success the field and error are cleared and the added track's label is logged; on
            // failure the error line shows publicError's text. In both cases the view is
            // refreshed.
            Button(onClick = {
                runCatching { store.add(link.value) }
                    .onSuccess { link.value = ""; error.value = null; app.log("music: added ${MusicUrls.label(it.url)}") }
                    .onFailure { error.value = MusicUrls.publicError(it) }
                refresh()
            }) { Text(L("Add")) }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // s is this composition's status, so the Play/Stop button toggles against the state last
        // read by refresh.
        val s = status.value
        Text(
            (if (s.playing) L("Playing") else L("Stopped")) +
                (s.label?.let { " — #${s.position} of ${s.count}: $it" } ?: "") +
                (s.error?.let { "  ($it)" } ?: ""),
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Works without a live station too, because store is then the saved one; the change
            // takes effect when the station goes live.
            Button(onClick = { store.setPlaying(!s.playing); refresh() }) { Text(if (s.playing) L("Stop") else L("Play")) }
            // Skipping needs a player, which exists only while live, so the button is disabled
            // otherwise.
            TextButton(enabled = music != null, onClick = { music?.player?.skip(); refresh() }) { Text(L("Skip")) }
            Text(L("Volume") + " ${s.volume}%", modifier = Modifier.width(110.dp))
            // Dragging from 40 to 70 calls setVolume for each intermediate value without
            // persisting it. On release, store.volume, now 70, is written once with persist =
            // true.
            Slider(
                value = s.volume.toFloat(),
                onValueChange = { store.setVolume(it.toInt()); refresh() },
                onValueChangeFinished = { store.setVolume(store.volume, persist = true) },
                valueRange = 0f..100f,
                modifier = Modifier.width(240.dp),
            )
        }
        // Rows are keyed by track id, so moving or removing a track keeps each row tied to its own
        // track.
        LazyColumn(Modifier.weight(1f)) {
            items(rows.value, key = { it.id }) { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${r.position}. ${r.label}", modifier = Modifier.weight(1f),
                        fontWeight = if (r.current) FontWeight.Bold else FontWeight.Normal)
                    // Positions are 1-based, while move takes a 0-based index and a step of -1 or
                    // +1; moving row 3 up calls move(2, -1). Up is disabled on the first row, and
                    // down on the last row.
                    TextButton(enabled = r.position > 1, onClick = { store.move(r.position - 1, -1); refresh() }) { Text("↑") }
                    TextButton(enabled = r.position < rows.value.size, onClick = { store.move(r.position - 1, 1); refresh() }) { Text("↓") }
                    // The log uses r.label from this row, which is still in hand after the store
                    // has dropped the track.
                    TextButton(onClick = { store.removeAt(r.position - 1); refresh(); app.log("music: removed ${r.label}") }) { Text(L("Remove")) }
                }
            }
        }
    }
}
