/*
 * Builds the Test tab: per-language voice tests played locally, on-air test announcements sent
 * through the running station's signals, and an announcement loudness slider. Voice synthesis runs
 * on the IO dispatcher inside the composition's coroutine scope, and its result is written back
 * into remembered state. The on-air buttons exist only while app.runtime is non-null. The slider
 * sets AnnouncementLevel.percent on every move, then writes the value to the config file and
 * reloads it when the drag ends.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Test tab: hear the announcer's voice on this PC per language, send a test announcement on
 * air (heard by everyone listening in that language), and set how loud announcements are.
 */
@Composable
fun TestTab(app: HostApp) {
    val scope = rememberCoroutineScope()
    // Used only while the station is stopped; a live station speaks with its own engine.
    val localTts = remember { defaultTts() }
    var voiceLine by remember { mutableStateOf<String?>(null) }
    var airLine by remember { mutableStateOf<String?>(null) }
    // Keyed on the saved percent, so after a save and reload the slider restarts from the value
    // just written. A change saved elsewhere resets it the same way.
    var volume by remember(app.cfg.announcementVolumePercent) { mutableStateOf(app.cfg.announcementVolumePercent) }
    val rt = app.runtime

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(L("Announcer voice test"), style = MaterialTheme.typography.titleMedium)
        Text(
            L("The test plays on this PC's speakers only - not on air."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Announcer.languages.forEach { l ->
                OutlinedButton(onClick = {
                    scope.launch {
                        // Synthesis blocks, so it runs on IO; a failed synthesis is shown, not thrown.
                        val r = withContext(Dispatchers.IO) {
                            // synthesizeVoice receives app.runtime as it is when the coroutine
                            // runs, not the rt captured when the tab was drawn. A thrown error
                            // becomes the text "no voice (message)", so the launched coroutine
                            // does not fail.
                            runCatching { synthesizeVoice(app.runtime, localTts, l) }.getOrElse { "no voice (${it.message})" }
                        }
                        // voiceLine holds only the latest result, so testing a second language
                        // replaces the first one's line.
                        voiceLine = "${LANG_NAMES[l] ?: l}: $r"
                        app.log("Test: voice test ${LANG_NAMES[l] ?: l} - $r")
                    }
                }) { Text(LANG_NAMES[l] ?: l) }
            }
        }
        voiceLine?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

        Text(L("Test announcement on air"), style = MaterialTheme.typography.titleMedium)
        if (rt == null) {
            Text(L("Go live first to send a test announcement on air."), style = MaterialTheme.typography.bodySmall)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The buttons follow the channel manager's enabled languages, not
                // Announcer.languages, so only languages the station has turned on get an on-air
                // test.
                rt.channels.enabledLanguages().forEach { l ->
                    Button(onClick = {
                        // submitTest needs a running channel, i.e. someone listening in that language.
                        airLine = if (rt.signals.submitTest(l)) "${LANG_NAMES[l] ?: l}: " + L("test announcement sent on air.")
                        else "${LANG_NAMES[l] ?: l}: " + L("nobody is listening in this language right now.")
                        app.log("Test: $airLine")
                    }) { Text(LANG_NAMES[l] ?: l) }
                }
            }
        }
        // airLine is not cleared on stop, so the last result stays on screen after rt becomes
        // null.
        airLine?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

        Text(L("Announcement loudness"), style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Applied to the next announcement at once; saved to station.json when the drag ends.
            Slider(
                value = volume.toFloat(),
                onValueChange = { volume = it.toInt(); AnnouncementLevel.percent = volume },
                onValueChangeFinished = {
                    runCatching {
                        // The file is loaded fresh before the copy, so only
                        // announcementVolumePercent changes and fields saved since the last reload
                        // are kept.
                        StationConfig.save(StationConfig.load(app.configFile).copy(announcementVolumePercent = volume), app.configFile)
                        app.reloadCfg()
                    }.onFailure { app.log("Test: could not save the announcement loudness: ${it.message}") }
                },
                valueRange = AnnouncementLevel.MIN_PERCENT.toFloat()..AnnouncementLevel.MAX_PERCENT.toFloat(),
                modifier = Modifier.width(320.dp),
            )
            // Shows the integer percent that onValueChange stored with toInt. For example, a thumb
            // at 57.9 displays 57%.
            Text("$volume%", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
