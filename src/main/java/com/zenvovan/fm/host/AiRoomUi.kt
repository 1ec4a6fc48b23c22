/*
 * Lets a white-label Reseller store their own provider API keys, pick OpenAI and Gemini models,
 * choose the host voice engine and voice, and play a local voice test. AiRoomScreen keeps all
 * screen state in remembered Compose state: typed key text, per-provider key hints, the three
 * provider list results, the saved settings, a busy flag and the test result line. Saving or
 * removing a key, and opening the screen with a key already stored, all call refresh. refresh
 * loads the lists on the IO dispatcher, writes the results back into that state, clears busy,
 * recomputes the hints and logs a summary. The busy flag disables the key, Remove and voice-test
 * buttons so a check and a voice test are not started while one is running.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** AI Master Room (Resellers only): paste your own AI keys, choose the models
 *  and the host voice, and play a local voice test. */
@Composable
fun AiRoomScreen(
    cfg: StationConfig,
    log: (String) -> Unit,
    modifier: Modifier = Modifier,
    keys: AiKeyStore = remember { AiKeyStore() },
    http: AiHttp = remember { JdkAiHttp() },
) {
    // Resellers-only gate.
    if (!AiMasterRoom.visible(cfg)) {
        // Non-Resellers get only this line, and the early return means none of the state below is
        // created for them.
        Text(
            L("The AI Master Room is for white-label Resellers."),
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    val scope = rememberCoroutineScope()
    // Settings are read from storage once when the screen enters composition; after that every
    // change goes through saveSettings.
    val settings = remember { mutableStateOf(AiRoomSettings.load()) }
    // Holds only text the user has typed and not yet saved, so a stored key is never shown back in
    // its field; cleared after each save.
    val typed = remember { mutableStateMapOf<AiProvider, String>() }
    // A non-null hint marks a provider whose key is stored; it drives the label suffix, the Remove
    // button and whether the status line is shown.
    val hints = remember {
        mutableStateOf<Map<AiProvider, String?>>(
            AiProvider.entries.associateWith { keys.hint(it) }
        )
    }
    // These first lists are loaded during the first composition, before any key check; refresh
    // later replaces all three results at once.
    val openai = remember { mutableStateOf(AiMasterRoom.loadOpenAiModels(null, http)) }
    val gemini = remember { mutableStateOf(AiMasterRoom.loadGeminiModels(null, http)) }
    val eleven = remember { mutableStateOf(AiMasterRoom.loadElevenVoices(null, http)) }
    // True while a refresh or voice test is in flight; the three action buttons read it to disable
    // themselves.
    val busy = remember { mutableStateOf(false) }
    // Message and success flag of the last voice test; null hides the result line, and it is reset
    // to null when a new test starts.
    val testLine = remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Saving to disk is best-effort; the shown settings change either way.
    fun saveSettings(s: AiRoomSettings) {
        settings.value = s
        // A failed write is swallowed here, so the screen can show a choice that was not
        // persisted.
        runCatching { AiRoomSettings.save(s) }
    }

    // If a key is already saved, check them all in the background so the
    // status lines show.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition; with no stored key no check
        // runs and the initial lists stay.
        if (AiProvider.entries.any { keys.has(it) }) {
            refresh(scope, busy, log, keys, http, openai, gemini, eleven, hints)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            L("AI Master Room"),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            L("Use your own AI keys for your station's host voice. Keys stay encrypted on this PC only."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // ---- Step 1: paste your API keys ----------------------------------
        StepTitle("Step 1 - Paste your API keys")
        // Each status is read from the current list result, so the status lines change only when
        // refresh assigns new results.
        for ((p, st, ph) in listOf(
            Triple(AiProvider.OPENAI, openai.value.status, "sk-..."),
            Triple(AiProvider.GEMINI, gemini.value.status, "AIza..."),
            Triple(AiProvider.ELEVENLABS, eleven.value.status, "ElevenLabs key"),
        )) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = typed[p].orEmpty(),
                    onValueChange = { typed[p] = it },
                    modifier = Modifier.weight(1f),
                    label = {
                        Text("${p.label} API key${hints.value[p]?.let { " ($it)" } ?: ""}")
                    },
                    placeholder = { Text(ph) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = hostTextFieldColors(),
                )
                if (hints.value[p] != null) {
                    // Remove waits while a check or voice test runs, so refreshes never overlap.
                    // Hints are recomputed right away so the Remove button and the label hint go
                    // at once; the status lines change only when refresh finishes.
                    TextButton(enabled = !busy.value, onClick = {
                        keys.save(p, null)
                        hints.value = AiProvider.entries.associateWith { keys.hint(it) }
                        log("AI Room: ${p.label} key removed")
                        refresh(scope, busy, log, keys, http, openai, gemini, eleven, hints)
                    }) { Text("Remove") }
                }
            }
            // Passing whether a key is stored lets StatusLine hide the Missing status for
            // providers the user never set up.
            StatusLine(p, st, saved = hints.value[p] != null)
        }
        Button(
            enabled = !busy.value,
            onClick = {
                // Blank fields are skipped, so an already saved key is kept.
                for (p in AiProvider.entries) {
                    // Blank or untouched fields are skipped, so pressing the button with empty
                    // fields only re-checks the stored keys.
                    typed[p]?.takeIf { it.isNotBlank() }?.let { keys.save(p, it) }
                }
                typed.clear()
                refresh(scope, busy, log, keys, http, openai, gemini, eleven, hints)
            },
        ) {
            Text(if (busy.value) L("Checking...") else L("Save & check keys"))
        }

        // ---- Step 2: choose AI models -------------------------------------
        StepTitle("Step 2 - Choose AI models")
        // The shown choice comes from AiMasterRoom.effectiveModel given the saved name and the
        // current list; picking copies the name into settings and saves it.
        ModelPicker(
            "OpenAI model", openai.value,
            AiMasterRoom.effectiveModel(settings.value.openAiModel, openai.value),
        ) { saveSettings(settings.value.copy(openAiModel = it)) }
        ModelPicker(
            "Gemini model", gemini.value,
            AiMasterRoom.effectiveModel(settings.value.geminiModel, gemini.value),
        ) { saveSettings(settings.value.copy(geminiModel = it)) }

        // ---- Step 3: host voice -------------------------------------------
        StepTitle("Step 3 - Host voice")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // These ids are what voiceEngine stores; the branches below compare against "free" and
            // "elevenlabs".
            for ((id, label) in listOf(
                "free" to "Free voice",
                "openai" to "OpenAI",
                "gemini" to "Gemini",
                "elevenlabs" to "ElevenLabs",
            )) {
                RadioButton(
                    selected = settings.value.voiceEngine == id,
                    onClick = { saveSettings(settings.value.copy(voiceEngine = id)) },
                    colors = hostRadioColors(),
                )
                Text(label, modifier = Modifier.padding(end = 10.dp),
                    color = MaterialTheme.colorScheme.onSurface)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            for ((id, label) in listOf("female" to "Female host", "male" to "Male host")) {
                RadioButton(
                    selected = settings.value.hostVoice == id,
                    onClick = { saveSettings(settings.value.copy(hostVoice = id)) },
                    colors = hostRadioColors(),
                )
                Text(label, modifier = Modifier.padding(end = 12.dp),
                    color = MaterialTheme.colorScheme.onSurface)
            }
        }
        // Three cases: ElevenLabs gets a voice picker, any other non-free engine shows its
        // built-in voice, and the free voice shows nothing.
        if (settings.value.voiceEngine == "elevenlabs") {
            val pool = AiMasterRoom.voicesFor(eleven.value.items, settings.value.hostVoice)
            val savedId = if (settings.value.hostVoice == "male")
                settings.value.elevenMaleVoiceId else settings.value.elevenFemaleVoiceId
            // If the saved id is not in the pool, the first voice is shown, but nothing is saved
            // until the user picks one.
            val current = pool.firstOrNull { it.id == savedId } ?: pool.firstOrNull()
            if (pool.isEmpty()) {
                Text(
                    "No ElevenLabs ${settings.value.hostVoice} voices loaded yet - save a working ElevenLabs key in Step 1.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Picker(
                    "ElevenLabs ${settings.value.hostVoice} voice",
                    pool.map { it.name },
                    current?.name.orEmpty(),
                ) { name ->
                    val id = pool.first { it.name == name }.id
                    saveSettings(
                        if (settings.value.hostVoice == "male")
                            settings.value.copy(elevenMaleVoiceId = id)
                        else settings.value.copy(elevenFemaleVoiceId = id)
                    )
                }
            }
        } else if (settings.value.voiceEngine != "free") {
            val voice = AiMasterRoom.builtInVoice(settings.value.voiceEngine, settings.value.hostVoice)
            Text("Voice: ${voice?.name}", style = MaterialTheme.typography.bodySmall)
        }

        // ---- Step 4: voice test -------------------------------------------
        StepTitle("Step 4 - Voice test")
        // busy is set before the coroutine launches so the button disables in the same click; the
        // test gets busy and testLine to report through.
        Button(
            enabled = !busy.value,
            onClick = {
                busy.value = true
                testLine.value = null
                scope.launch { runVoiceTest(keys, http, settings, eleven, busy, log, testLine) }
            },
        ) { Text(L("Play voice test")) }
        testLine.value?.let { (text, ok) ->
            Text(
                text,
                color = if (ok) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            L("The test plays on this PC's speakers only - not on air."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Short status words for the refresh log; any status other than the four listed becomes "error".
 */
fun statusWord(s: AiKeyStatus) = when (s) {
    AiKeyStatus.Ok -> "OK"
    AiKeyStatus.Missing -> "no key"
    AiKeyStatus.Invalid -> "WRONG KEY"
    AiKeyStatus.QuotaOut -> "QUOTA OUT"
    else -> "error"
}

@Composable
private fun StepTitle(t: String) {
    Spacer(Modifier.height(6.dp))
    Text(t, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun StatusLine(p: AiProvider, st: AiKeyStatus, saved: Boolean) {
    // Hidden only when no key is stored and the status is Missing; a stored key with Missing
    // status, or any other status, still shows.
    if (!saved && st == AiKeyStatus.Missing) return
    Text(
        "${p.label}: ${st.message}",
        color = if (st.ok) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ModelPicker(
    label: String,
    r: AiListResult<String>,
    current: String,
    onPick: (String) -> Unit,
) {
    // The suffix marks a list that did not come from the provider, for example when its key is
    // absent or failing.
    Picker(
        label + if (r.fromProvider) "" else " (default - no working key)",
        r.items,
        current,
        onPick,
    )
}

@Composable
private fun Picker(
    label: String,
    items: List<String>,
    current: String,
    onPick: (String) -> Unit,
) {
    // Each Picker instance keeps its own open flag, so the pickers open independently.
    val open = remember { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.width(260.dp),
            style = MaterialTheme.typography.bodyMedium)
        Box {
            OutlinedButton(onClick = { open.value = true }) {
                // A blank current value shows "Choose" with a down triangle.
                Text("${current.ifBlank { "Choose" }}  \u25be", maxLines = 1)
            }
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                items.forEach { m ->
                    DropdownMenuItem(
                        text = { Text(m) },
                        onClick = { open.value = false; onPick(m) },
                    )
                }
            }
        }
    }
}

/** Check every key and reload the provider lists in the background, then log the result. */
private fun refresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    log: (String) -> Unit,
    keys: AiKeyStore,
    http: AiHttp,
    openai: MutableState<AiListResult<String>>,
    gemini: MutableState<AiListResult<String>>,
    eleven: MutableState<AiListResult<AiVoice>>,
    hints: MutableState<Map<AiProvider, String?>>,
) {
    // Set before launch so the buttons disable immediately instead of after the coroutine is
    // scheduled.
    busy.value = true
    scope.launch {
        // The key checks and list loads run on the IO dispatcher; the results are then assigned
        // back in the scope's own context.
        val r = withContext(Dispatchers.IO) { loadModelLists(keys, http) }
        openai.value = r.first
        gemini.value = r.second
        eleven.value = r.third
        // busy is cleared only after all three lists are assigned; hints are recomputed afterwards
        // because keys may have been saved or removed before this check.
        busy.value = false
        hints.value = AiProvider.entries.associateWith { keys.hint(it) }
        log(
            "AI Room: keys checked - OpenAI ${statusWord(r.first.status)}, " +
                "Gemini ${statusWord(r.second.status)}, " +
                "ElevenLabs ${statusWord(r.third.status)}"
        )
    }
}
