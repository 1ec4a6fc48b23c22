package com.zenvovan.fm.host

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listener panel for the local Host radio. Prefs are read once when the panel enters composition
 * and written back on every passcode, auto-join or volume change. Playback stops when the panel
 * leaves composition.
 */
@Composable
fun LocalRadioPanel(
    runtime: HostRuntime?,
    port: Int,
    player: LocalRadioPlayer,
    onMinimize: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    prefsFile: File = RadioListenerStore.file(),
    ads: List<AdSpot> = emptyList(),
    adsSource: String = "none",
) {
    val scope = rememberCoroutineScope()
    // This is a snapshot from first composition and is never refreshed. Code that needs the
    // current file contents calls RadioListenerStore.load again.
    val saved = remember { RadioListenerStore.load(prefsFile) }
    var passcode by remember { mutableStateOf(saved.passcode) }
    var autoJoin by remember { mutableStateOf(saved.autoJoin) }
    var joined by remember { mutableStateOf(false) }
    // With no saved passcode the panel opens straight into passcode entry.
    var editingPasscode by remember { mutableStateOf(saved.passcode.isBlank()) }
    var volume by remember {
        // The stored volume is clamped to 0..100 and pushed to the player once, when this state is
        // first created.
        mutableStateOf(saved.volumePercent.coerceIn(0, 100).also { player.setVolumePercent(it) })
    }
    // Older prefs (adLevel < 2) start the ad volume at 85.
    var adVolume by remember {
        // persist always writes adLevel = 2, so the 85 default applies only until the first save.
        mutableStateOf(
            (if (saved.adLevel < 2) 85 else saved.adVolumePercent).coerceIn(0, 100)
                .also { player.setAdVolumePercent(it) },
        )
    }
    var tick by remember { mutableStateOf(0) }
    // Bumping tick restarts the polling effect, because tick is one of its keys. It also
    // recomposes the joined view, which reads tick. Being remembered, the lambda stays the same
    // object across recompositions.
    val bump = remember { { tick++ } }
    var latest by remember { mutableStateOf<RadioSignal?>(null) }
    var flash by remember { mutableStateOf<RadioSignal?>(null) }
    var history by remember { mutableStateOf<List<RadioSignal>>(emptyList()) }
    var signalErr by remember { mutableStateOf<String?>(null) }
    var autoJoinAttempted by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose { player.stop() }
    }

    // Arguments default to the current state. adLevel is always 2, so later loads keep
    // adVolumePercent.
    fun persist(
        code: String = passcode,
        auto: Boolean = autoJoin,
        vol: Int = volume,
        adVol: Int = adVolume,
    ) {
        RadioListenerStore.save(
            prefsFile,
            RadioListenerStore.Prefs(
                passcode = code,
                autoJoin = auto,
                volumePercent = vol,
                adLevel = 2,
                adVolumePercent = adVol,
            ),
        )
    }

    // joined is set before play is launched so the polling effect starts right away. play runs in
    // the composition scope and is cancelled if the panel leaves composition.
    fun startPlay(code: String) {
        joined = true
        editingPasscode = false
        persist(code = code)
        scope.launch { player.play(port, code, volume) }
        bump()
    }

    // Auto-join fires at most once per panel lifetime. After a Stop or a passcode change it never
    // rejoins on its own. The 4-character minimum matches the Join button.
    LaunchedEffect(runtime != null, passcode, autoJoin) {
        if (autoJoinAttempted) return@LaunchedEffect
        if (
            runtime != null &&
            autoJoin &&
            passcode.length >= 4 &&
            !joined
        ) {
            autoJoinAttempted = true
            startPlay(passcode)
        }
    }
    // This restarts on any change to joined, tick, passcode or port. Every restart resets since,
    // baselined and lastId, so polling begins again from scratch. When not joined, all signal
    // state is cleared.
    LaunchedEffect(joined, tick, passcode, port) {
        if (!joined) {
            latest = null
            flash = null
            history = emptyList()
            signalErr = null
            return@LaunchedEffect
        }
        // Signals are polled over loopback on the Host's port.
        val base = "http://127.0.0.1:$port"
        var since = 0L
        var baselined = false
        var lastId: String? = null
        while (isActive && joined) {
            tick
            // Polling happens only while PLAYING. In other states the loop just waits and checks
            // again.
            if (player.state == LocalRadioState.PLAYING) {
                // pollSignals returns (since, baselined, lastId), and the loop feeds these into
                // the next call.
                withContext(Dispatchers.IO) {
                    pollSignals(base, since, baselined, lastId, passcode, { signalErr = it }, { latest = it }, { flash = it }, { history = it })
                }.apply {
                    since = first
                    baselined = second
                    lastId = third
                }
            }
            // Polls are spaced 700 ms apart, about 1.4 per second.
            delay(700)
        }
    }
    // The effect is keyed by id, so a new flash restarts the 8 s timer. The id check keeps the
    // effect from clearing a different signal.
    LaunchedEffect(flash?.id) {
        val f = flash ?: return@LaunchedEffect
        delay(8000)
        if (flash?.id == f.id) flash = null
    }
    Column(
        modifier =
        modifier
            .fillMaxHeight()
            .widthIn(min = 280.dp, max = 340.dp)
            .background(Brush.verticalGradient(listOf(RadioBrand.navy, RadioBrand.night)))
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                L("Radio"),
                style = MaterialTheme.typography.titleMedium,
                color = RadioBrand.gold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onMinimize, contentPadding = PaddingValues(4.dp)) {
                Text("_")
            }
            // Close stops playback and leaves the joined state before handing off. Minimize does
            // neither.
            TextButton(
                onClick = {
                    player.stop()
                    joined = false
                    onClose()
                },
                contentPadding = PaddingValues(4.dp),
            ) {
                Text("X")
            }
        }
        Text(
            L("Listener (this PC)"),
            color = RadioBrand.paper.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelMedium,
        )
        if (joined && !editingPasscode) {
            // Reading tick ties this branch to bump(), so player.state, stationName and error are
            // read again after each bump.
            @Suppress("UNUSED_VARIABLE") val _t = tick
            RadioAdArtwork(
                ads,
                player.state == LocalRadioState.PLAYING,
                adsSource,
                adVolume,
                { v ->
                    adVolume = v
                    persist()
                    bump()
                },
                { audible ->
                    player.setAdAudible(audible)
                    // The current ad volume is applied again after every change in ad audibility.
                    player.setAdVolumePercent(adVolume)
                },
                flash,
                { flash = null },
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6f),
            )
            Text(
                L("NOW PLAYING"),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                color = RadioBrand.paper.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                player.stationName,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                color = RadioBrand.paper,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(4.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Any state other than PLAYING, including CONNECTING, launches play again with the
                // current passcode and volume.
                FilledIconButton(
                    onClick = {
                        if (player.state == LocalRadioState.PLAYING) {
                            player.stop()
                        } else {
                            scope.launch { player.play(port, passcode, volume) }
                        }
                        bump()
                    },
                    modifier = Modifier.size(64.dp),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = RadioBrand.gold,
                        contentColor = RadioBrand.night,
                    ),
                ) {
                    Text(
                        when (player.state) {
                            LocalRadioState.PLAYING -> "❚❚"
                            LocalRadioState.CONNECTING -> "…"
                            LocalRadioState.IDLE -> "▶"
                        },
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            if (player.state == LocalRadioState.CONNECTING) {
                Text(
                    L("Connecting…"),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            player.error?.let {
                Text(it, color = RadioBrand.live, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L("Vol"),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                )
                // toInt truncates, so 42.9 becomes 42. Every change while dragging writes the
                // prefs file.
                Slider(
                    value = volume.toFloat(),
                    onValueChange = {
                        volume = it.toInt()
                        player.setVolumePercent(volume)
                        persist()
                        bump()
                    },
                    valueRange = 0f..100f,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = RadioBrand.gold,
                        activeTrackColor = RadioBrand.gold,
                    ),
                )
                Text(
                    volume.toString(),
                    color = RadioBrand.paper,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L("Ads"),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                )
                // The ad slider works the same way as the volume slider: truncated, applied, and
                // saved on every change.
                Slider(
                    value = adVolume.toFloat(),
                    onValueChange = {
                        adVolume = it.toInt()
                        player.setAdVolumePercent(adVolume)
                        persist()
                        bump()
                    },
                    valueRange = 0f..100f,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = RadioBrand.buy,
                        activeTrackColor = RadioBrand.buy,
                    ),
                )
                Text(
                    adVolume.toString(),
                    color = RadioBrand.paper,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                "Vol is radio and announcements. Ads (right) is the ad box — all the way right mutes the radio under the ad. Announcements play at full Vol; ads duck instead.",
                color = RadioBrand.paper.copy(alpha = 0.65f),
                style = MaterialTheme.typography.labelSmall,
            )
            latest?.let { sig ->
                Text(
                    L("Latest signal"),
                    color = RadioBrand.gold,
                    style = MaterialTheme.typography.labelMedium,
                )
                DesktopSignalCard(sig, Modifier.fillMaxWidth())
            } ?: run {
                if (player.state == LocalRadioState.PLAYING) {
                    Text(
                        "Waiting for signals… Use Test → Send English, or a webhook.",
                        color = RadioBrand.paper.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            signalErr?.let {
                Text(it, color = RadioBrand.live, style = MaterialTheme.typography.bodySmall)
            }
            // The Recent header needs at least 2 entries, since one of them may be shown as
            // latest.
            if (history.size > 1) {
                Text(
                    L("Recent"),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // If the newest history entry is the one already shown as latest, it is skipped.
                // Example: 6 entries with the first equal to latest gives cards for entries 2–6.
                val skip = if (latest != null && history.firstOrNull()?.id == latest?.id) 1 else 0
                history.drop(skip).take(5).forEach { sig ->
                    DesktopSignalCard(sig, Modifier.fillMaxWidth())
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Playback stops but joined stays true, so Cancel can return to the player view.
                TextButton(
                    onClick = {
                        if (joined) player.stop()
                        editingPasscode = true
                        bump()
                    },
                ) {
                    Text("Change passcode")
                }
                // Setting joined to false makes the polling effect clear latest, flash, history
                // and signalErr.
                TextButton(
                    onClick = {
                        player.stop()
                        joined = false
                        bump()
                    },
                ) {
                    Text("Stop")
                }
            }
            // The file is read again so that only the passcode is blanked. Auto-join and volumes
            // keep their stored values.
            TextButton(
                onClick = {
                    RadioListenerStore.save(prefsFile, RadioListenerStore.load(prefsFile).copy(passcode = ""))
                    player.stop()
                    passcode = ""
                    editingPasscode = true
                    joined = false
                    bump()
                },
            ) {
                Text("Forget passcode")
            }
        } else {
            // saved is the snapshot from panel open. The wording follows the passcode saved at
            // that time, even after Forget.
            Text(
                text = if (saved.passcode.isNotBlank() && editingPasscode) {
                    "Change the saved Host passcode."
                } else {
                    "Enter a Host passcode to listen, same as the Android app. It is saved on this PC for next time."
                },
                color = RadioBrand.paper.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = passcode,
                onValueChange = { passcode = it.uppercase().filter { ch -> !ch.isWhitespace() } },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(color = RadioBrand.paper, fontFamily = FontFamily.Monospace),
                label = { Text("Passcode") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = RadioBrand.paper,
                    unfocusedTextColor = RadioBrand.paper,
                    cursorColor = RadioBrand.gold,
                    focusedBorderColor = RadioBrand.gold,
                    unfocusedBorderColor = RadioBrand.paper.copy(alpha = 0.4f),
                ),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = autoJoin,
                    onCheckedChange = {
                        autoJoin = it
                        persist(auto = it)
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = RadioBrand.gold,
                        uncheckedColor = RadioBrand.paper.copy(alpha = 0.6f),
                        checkmarkColor = RadioBrand.night,
                    ),
                )
                Text(
                    L("Auto-join next time"),
                    color = RadioBrand.paper.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            val live = runtime != null
            // Join is enabled only with a running Host and at least 4 characters. onClick checks
            // live again.
            Button(
                onClick = { if (live) startPlay(passcode) },
                enabled = passcode.length >= 4 && live,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = RadioBrand.gold,
                    contentColor = RadioBrand.night,
                    disabledContainerColor = Color(0xFFFFE08A),
                    disabledContentColor = RadioBrand.night.copy(alpha = 0.75f),
                ),
                border = BorderStroke(2.dp, RadioBrand.gold),
            ) {
                Text(
                    when {
                        !live -> "Host not live"
                        passcode.length < 4 -> "Type passcode"
                        else -> "Join"
                    },
                )
            }
            // The prefs file is read on every recomposition of this branch, so the button reflects
            // the current file, not the snapshot.
            if (RadioListenerStore.load(prefsFile).passcode.isNotBlank()) {
                TextButton(
                    onClick = {
                        RadioListenerStore.save(prefsFile, RadioListenerStore.load(prefsFile).copy(passcode = ""))
                        player.stop()
                        passcode = ""
                        editingPasscode = true
                        joined = false
                        bump()
                    },
                ) {
                    Text("Forget passcode")
                }
            }
            // This shows only when editing was reached from the player view via Change passcode.
            // Cancel returns there without restarting playback.
            if (editingPasscode && joined) {
                TextButton(
                    onClick = {
                        editingPasscode = false
                        bump()
                    },
                ) {
                    Text("Cancel")
                }
            }
            player.error?.let {
                Text(it, color = RadioBrand.live, style = MaterialTheme.typography.bodySmall)
            }
            if (!live) {
                Text(
                    L("Start the Host (Go live) before joining."),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Closing this panel does not stop the Host. Passcode is kept in %USERPROFILE%\\.sample-radio.",
            color = RadioBrand.paper.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
