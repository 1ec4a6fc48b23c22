package com.zenvovan.fm.host

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the whole listener panel; joining is only possible while runtime is non-null, and port is
 * used for every player call and local HTTP request.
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
    // This scope belongs to the composition, so play jobs launched from it are cancelled when the
    // panel leaves the screen.
    val scope = rememberCoroutineScope()
    // Loaded once per panel lifetime; auto-join, the prompt wording and the initial field values
    // all read this snapshot, not later writes to the file.
    val saved = remember { RadioListenerStore.load(prefsFile) }
    // The MutableState object itself is kept so it can be passed to playOnIo and pollRadioSignals,
    // which read the live value outside this composable.
    val passcodeState = remember { mutableStateOf(saved.passcode) }
    var passcode by passcodeState
    var autoJoin by remember { mutableStateOf(saved.autoJoin) }
    var joined by remember { mutableStateOf(false) }
    // With no saved passcode the panel opens on the entry form instead of the joined view.
    var editingPasscode by remember { mutableStateOf(saved.passcode.isBlank()) }
    val volumeState = remember {
        // The saved volume is clamped and pushed into the player before any play starts, so a
        // saved 140 becomes 100 in both the slider and the player.
        mutableStateOf(saved.volumePercent.coerceIn(0, 100).also { player.volumePercent = it })
    }
    var volume by volumeState
    // Older prefs (adLevel < 2) start the ad volume at 85.
    var adVolume by remember {
        // The chosen ad volume is clamped to 0..100 and copied into the player at first
        // composition, just as the radio volume is.
        mutableStateOf(
            (if (saved.adLevel < RadioListenerStore.AD_LEVEL) RadioListenerStore.DEFAULT_AD_VOLUME else saved.adVolumePercent).coerceIn(0, 100)
                .also { player.adVolumePercent = it },
        )
    }
    // The counter's value has no meaning; only its changes matter, since it is a key of the
    // polling effect and is read in the joined view to force recomposition.
    var tick by remember { mutableStateOf(0) }
    // Remembered so the same lambda is handed to the player as its onTick on every launch.
    val bump = remember { { tick++ } }
    // These holders are written by pollRadioSignals on the IO dispatcher and read by the UI below.
    val latestState = remember { mutableStateOf<RadioSignal?>(null) }
    var latest by latestState
    val flashState = remember { mutableStateOf<RadioSignal?>(null) }
    var flash by flashState
    val historyState = remember { mutableStateOf<List<RadioSignal>>(emptyList()) }
    var history by historyState
    val signalErrState = remember { mutableStateOf<String?>(null) }
    var signalErr by signalErrState
    // Operator messages from /v1/messages; dismissed ids are kept by HostMessages.ClosedStore.
    var messages by remember { mutableStateOf<List<ListenerMessage>>(emptyList()) }
    // Closed message ids are loaded once; each close below adds one id and saves the whole set
    // again.
    val closedStore = remember { HostMessages.ClosedStore() }
    var closed by remember { mutableStateOf(closedStore.load()) }
    // Stays true after the first auto-join, so later changes to the host or to autoJoin never
    // trigger another automatic join.
    var autoJoinAttempted by remember { mutableStateOf(false) }
    // Leaving the composition stops the player, so audio does not outlive the panel.
    DisposableEffect(Unit) {
        onDispose { player.stop() }
    }

    // Arguments default to the current state. adLevel is always 2, so later loads keep
    // adVolumePercent. The passcode is trimmed and the volumes clamped to 0..100 on save.
    fun persist(
        code: String = passcode,
        auto: Boolean = autoJoin,
        vol: Int = volume,
        adVol: Int = adVolume,
    ) {
        // This runs on the calling thread and is called from the slider handlers, so the file is
        // rewritten for every drag step.
        RadioListenerStore.save(
            RadioListenerStore.Prefs(
                passcode = code.trim(),
                autoJoin = auto,
                volumePercent = vol.coerceIn(0, 100),
                adLevel = RadioListenerStore.AD_LEVEL,
                adVolumePercent = adVol.coerceIn(0, 100),
            ),
            prefsFile,
        )
    }

    // joined is set before play is launched so the polling effect starts right away. play runs in
    // the composition scope on the IO dispatcher, with bump as the player's onTick.
    fun startPlay(code: String) {
        // The joined flag also keys the polling effect, so setting it here starts that loop in the
        // same frame.
        joined = true
        editingPasscode = false
        // Only the passcode being joined is overridden; auto-join and both volumes are saved from
        // current state.
        persist(code = code)
        // The five-argument startPlay is a different function from this local one; Kotlin picks it
        // by its argument list.
        scope.launch { withContext(Dispatchers.IO) { startPlay(player, port, code, volumeState, bump) } }
        // Forces a recomposition so the play button shows the player's new state right away.
        bump()
    }

    // Auto-join fires at most once per panel lifetime, with the passcode saved when the panel
    // opened, never while one is typed. After a Stop or a passcode change it never rejoins on its
    // own. The 4-character minimum matches the Join button.
    LaunchedEffect(runtime != null, autoJoin) {
        // The guard comes before the other checks, so once a join has been attempted nothing in
        // this effect runs again; if the host goes live after the panel opened, the key flips to
        // true and the join happens then.
        if (autoJoinAttempted) return@LaunchedEffect
        if (
            runtime != null &&
            autoJoin &&
            saved.passcode.length >= 4 &&
            !editingPasscode &&
            !joined
        ) {
            autoJoinAttempted = true
            startPlay(saved.passcode)
        }
    }
    // Any change to joined, tick, passcode or port cancels the loop and starts a new one with
    // fresh cursors, and because every bump changes tick, each volume-slider step restarts
    // polling.
    LaunchedEffect(joined, tick, passcode, port) {
        // Leaving the joined state clears the shown signals and the error, so a later join starts
        // from an empty display.
        if (!joined) {
            latest = null
            flash = null
            history = emptyList()
            signalErr = null
            return@LaunchedEffect
        }
        // The station is always reached on the loopback address; only the port varies.
        val base = "http://127.0.0.1:$port"
        // Ref boxes let pollRadioSignals update these cursors in place across iterations of the
        // same loop.
        val since = Ref.LongRef()
        val baselined = Ref.BooleanRef()
        val lastId = Ref.ObjectRef<String?>()
        while (isActive && joined) {
            tick
            // Nothing is fetched while the player is CONNECTING or IDLE; the loop only sleeps and
            // checks again.
            if (player.state == LocalRadioState.PLAYING) {
                // pollRadioSignals moves since, baselined and lastId on in place, and the loop
                // feeds them into the next call.
                withContext(Dispatchers.IO) {
                    pollRadioSignals(base, since, baselined, lastId, passcodeState, signalErrState, latestState, flashState, historyState)
                    // A failed read keeps the messages already shown.
                    runCatching {
                        // The passcode is appended by withPasscode, and the 2.5 s connect and 3 s
                        // read timeouts bound how long one iteration can block the IO thread.
                        val conn = (URI(RadioSignalsApi.withPasscode("$base/v1/messages", passcode)).toURL()
                            .openConnection() as HttpURLConnection).apply { connectTimeout = 2500; readTimeout = 3000 }
                        // The connection is released even when reading or parsing throws; for an
                        // HTTP error status, reading inputStream throws, runCatching fails, and
                        // messages keep their old value.
                        try { RadioSignalsApi.parseMessages(conn.inputStream.bufferedReader().readText()) } finally { conn.disconnect() }
                    }.onSuccess { messages = it }
                }
            }
            // The 700 ms pause comes after each pass, so the poll rate is slower than 700 ms when
            // requests take time.
            delay(700)
        }
    }
    // Keyed by the signal id, so a new flash cancels the old timer and starts a full FLASH_MS wait
    // for itself.
    LaunchedEffect(flash?.id) {
        val f = flash ?: return@LaunchedEffect
        delay(RadioSignalsApi.FLASH_MS)
        // The id is compared again so the wait only clears the flash it started with, not one that
        // replaced it.
        if (flash?.id == f.id) flash = null
    }
    // The panel is between 280 and 340 dp wide and scrolls vertically when its content is taller
    // than the window.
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
            // Minimizing only calls the callback; the player and polling keep running.
            TextButton(onClick = onMinimize, contentPadding = PaddingValues(4.dp)) {
                Text("_")
            }
            // Closing stops playback and clears joined before handing control to the caller.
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
        // Choosing Change passcode while joined switches to the entry form without clearing
        // joined, which is what makes Cancel appear there.
        if (joined && !editingPasscode) {
            // Reading tick here makes this branch recompose on every bump, so player.state,
            // stationName and error are read again.
            @Suppress("UNUSED_VARIABLE") val _t = tick
            // Local ad files are served by the station at /v1/ads/file/<name>, behind the passcode.
            RadioAdArtwork(
                remember(ads, port, passcode) {
                    ads.map { if (Ads.isUrl(it.url)) it else it.copy(url = RadioSignalsApi.withPasscode("http://127.0.0.1:$port${it.url}", passcode)) }
                },
                player.state == LocalRadioState.PLAYING,
                adsSource,
                adVolume,
                { v ->
                    adVolume = v
                    // A change to the ad volume is saved at once, together with the other current
                    // settings.
                    persist()
                    bump()
                },
                { audible ->
                    player.adAudible = audible
                    // Each time the ad's audible state changes, the current ad volume is reapplied
                    // to the player.
                    player.adVolumePercent = adVolume
                },
                flash,
                { flash = null },
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6f),
            )
            // Only messages whose ids are not in closed are shown; closing one hides it at once
            // and saves the id for later panels.
            HostMessages.visible(messages, closed).forEach { m ->
                DesktopMessageCard(m, Modifier.fillMaxWidth()) {
                    closed = closed + m.id
                    closedStore.save(closed)
                }
            }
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
                // PLAYING or CONNECTING stops; IDLE launches play again with the current passcode
                // and volume.
                FilledIconButton(
                    onClick = {
                        if (player.state == LocalRadioState.PLAYING || player.state == LocalRadioState.CONNECTING) {
                            player.stop()
                        } else {
                            // The state holders are passed rather than values, so playOnIo reads
                            // the passcode and volume current at launch time.
                            scope.launch { playOnIo(player, port, volumeState, passcodeState, bump) }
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
                    // The when covers all three player states, so the label always has a value.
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
            // Shown only during CONNECTING; the same state makes the play button stop instead of
            // start.
            if (player.state == LocalRadioState.CONNECTING) {
                Text(
                    L("Connecting…"),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Any player error is shown under the controls in the joined view; the entry form
            // shows it too.
            player.error?.let {
                Text(it, color = RadioBrand.live, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L("Vol"),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                )
                // The float value is truncated, so 57.9 becomes 57 before it reaches the player
                // and the prefs file.
                Slider(
                    value = volume.toFloat(),
                    onValueChange = {
                        volume = it.toInt()
                        player.volumePercent = volume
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
                // The ad volume also reaches RadioAdArtwork as a parameter, where an effect keyed
                // on it sets the ad player's volume.
                Slider(
                    value = adVolume.toFloat(),
                    onValueChange = {
                        adVolume = it.toInt()
                        player.adVolumePercent = adVolume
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
            // With no signal yet, the hint appears only while the player is PLAYING, because that
            // is the only time polling runs.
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
            if (history.size > 1) {
                Text(
                    L("Recent"),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // If the newest history entry is the one already shown as latest, it is skipped;
                // four entries whose first matches latest show as three.
                val skip = if (latest != null && history.firstOrNull()?.id == latest?.id) 1 else 0
                // At most five older signals are listed, after the skip.
                history.drop(skip).take(5).forEach { sig ->
                    DesktopSignalCard(sig, Modifier.fillMaxWidth())
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Playback stops but joined stays true, so the form shows Cancel; with the player
                // no longer PLAYING, polling pauses.
                TextButton(
                    onClick = {
                        if (joined) player.stop()
                        editingPasscode = true
                        bump()
                    },
                ) {
                    Text("Change passcode")
                }
                // Clearing joined makes the polling effect wipe the signals, and auto-join will
                // not restart it because it has already been attempted.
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
            // The saved file is removed and the field emptied, but the remembered snapshot still
            // holds the old passcode for the prompt wording.
            TextButton(
                onClick = {
                    RadioListenerStore.forget(prefsFile)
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
            // The change wording appears only when a passcode was saved when the panel opened and
            // the form is being edited.
            Text(
                text = if (saved.passcode.isNotBlank() && editingPasscode) {
                    "Change the saved Host passcode."
                } else {
                    "Enter a Host passcode to listen, same as the Android app. It is saved on this PC for next time."
                },
                color = RadioBrand.paper.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Each keystroke is uppercased and has whitespace removed, so typing "ab 12" leaves
            // "AB12" in the field.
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
                // Ticking the box saves immediately, and persist takes the passcode from the
                // field, so whatever is typed so far is stored, trimmed.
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
            // The host counts as live whenever a runtime object is present.
            val live = runtime != null
            // The enabled state needs at least four characters and a live host; onClick checks
            // live again before joining.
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
                // The not-live label takes priority, so a short passcode typed while the host is
                // down still reads "Host not live".
                Text(
                    when {
                        !live -> "Host not live"
                        passcode.length < 4 -> "Type passcode"
                        else -> "Join"
                    },
                )
            }
            // This reads the file on each recomposition instead of the snapshot, so the button
            // disappears as soon as Forget removes the file.
            if (RadioListenerStore.load(prefsFile).passcode.isNotBlank()) {
                TextButton(
                    onClick = {
                        RadioListenerStore.forget(prefsFile)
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
            // Cancel returns to the joined view without restarting the player, which Change
            // passcode already stopped; playback resumes from the play button.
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
            // Joining is blocked until the host is live, and this line says so next to the
            // disabled button.
            if (!live) {
                Text(
                    L("Start the Host (Go live) before joining."),
                    color = RadioBrand.paper.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // This footer is shown in both the joined view and the entry form.
        Text(
            "Closing this panel does not stop the Host. Passcode is kept in %USERPROFILE%\\.sample-radio.",
            color = RadioBrand.paper.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

// Lays out one radio signal as a card with an accent stripe, its action, symbol, time,
// entry, stop-loss, take-profit and optional note.
@Composable
fun DesktopSignalCard(s: RadioSignal, modifier: Modifier = Modifier) {
    // The action is matched without regard to case; anything other than BUY or SELL gets the
    // neutral colour.
    val accent = when (s.action.uppercase()) {
        "BUY" -> RadioBrand.buy
        "SELL" -> RadioBrand.sell
        else -> RadioBrand.neutral
    }
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = RadioBrand.card, shadowElevation = 2.dp) {
        // IntrinsicSize.Min gives the row a definite height, so the stripe's fillMaxHeight matches
        // the content instead of collapsing.
        Row(modifier = Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.width(6.dp).fillMaxHeight().background(accent))
            Column(modifier = Modifier.padding(12.dp).weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = s.action.uppercase(), color = accent, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Black,
                        modifier = Modifier.background(accent.copy(alpha = 0.15f), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 3.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(text = RadioSignalsApi.formatPair(s.symbol), style = MaterialTheme.typography.titleSmall, color = RadioBrand.night,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(text = RadioSignalsApi.formatTime(s.at), style = MaterialTheme.typography.labelSmall, color = RadioBrand.neutral)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    DesktopMetric(label = "Entry", value = RadioSignalsApi.formatPrice(s.price), modifier = Modifier.weight(1f))
                    DesktopMetric(label = "SL", value = RadioSignalsApi.formatPrice(s.sl), modifier = Modifier.weight(1f))
                    // With no targets the tile shows a dash, with one it shows that price, and
                    // with three it shows the first price followed by " +2".
                    val tpValue = when {
                        s.tp.isEmpty() -> "—"
                        s.tp.size == 1 -> RadioSignalsApi.formatPrice(s.tp[0])
                        else -> RadioSignalsApi.formatPrice(s.tp[0]) + " +${s.tp.size - 1}"
                    }
                    DesktopMetric(label = "TP", value = tpValue, modifier = Modifier.weight(1.2f))
                }
                // The note is shown only when it is not blank, and it is cut to two lines.
                if (s.text.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(text = s.text, style = MaterialTheme.typography.bodySmall, color = RadioBrand.neutral, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Draws one labelled value tile for the signal card, with the value kept to a single line and
 * ellipsized when it is too long.
 */
@Composable
private fun DesktopMetric(
    label: String,
    value: String,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(RadioBrand.cardMuted, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = RadioBrand.neutral,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.labelLarge,
            color = RadioBrand.night,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Card showing a listener message with a close button.
@Composable
fun DesktopMessageCard(m: ListenerMessage, modifier: Modifier = Modifier, onClose: () -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = RadioBrand.paper.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, RadioBrand.gold),
    ) {
        Column(Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank sender name is shown as "Station".
                Text(
                    if (m.fromName.isBlank()) "Station" else m.fromName,
                    modifier = Modifier.weight(1f),
                    color = RadioBrand.gold, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                TextButton(onClick = onClose, contentPadding = PaddingValues(4.dp)) {
                    Icon(Icons.Default.Close, null, tint = RadioBrand.gold, modifier = Modifier.size(18.dp))
                }
            }
            // The title line appears only when the message has one; the body text is always drawn.
            m.title?.let { Text(it, color = Color.White, style = MaterialTheme.typography.titleSmall) }
            Text(m.text, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Card for one radio signal, with its action, symbol, price and optional text;
// clicking the card calls the dismiss handler.
@Composable
fun DesktopSignalFlashCard(s: RadioSignal, modifier: Modifier = Modifier, onDismiss: () -> Unit = {}) {
    val accent = when (s.action.uppercase()) {
        "BUY" -> RadioBrand.buy
        "SELL" -> RadioBrand.sell
        else -> RadioBrand.neutral
    }
    val shape = RoundedCornerShape(18.dp)
    // The whole card is the click target, and the transparent Surface colour lets the gradient
    // below show through.
    Surface(modifier = modifier, shape = shape, onClick = onDismiss, color = Color.Transparent,
        border = BorderStroke(2.dp, accent)) {
        // The gradient runs from the action's accent to a fixed colour, so BUY and SELL cards
        // differ in their starting colour.
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(accent, Color(0xFF0B1B3A))))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(L("NEW SIGNAL"), style = MaterialTheme.typography.labelMedium,
                color = RadioBrand.gold, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(s.action.uppercase(),
                fontSize = 28.sp, color = Color.White, fontWeight = FontWeight.Black)
            Text(RadioSignalsApi.formatPair(s.symbol), style = MaterialTheme.typography.titleMedium, color = Color.White)
            Text("@ ${RadioSignalsApi.formatPrice(s.price)}", style = MaterialTheme.typography.titleLarge,
                color = Color.White, fontWeight = FontWeight.Bold)
            if (s.text.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(s.text, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.85f),
                    maxLines = 2)
            }
        }
    }
}

/**
 * Shows one live ad at a time in the panel's ad box and plays it. Ads rotate by index when one
 * ends, fails or reaches the 90 s limit; the box also carries the RADIO LIVE and source chips and
 * the flashed signal overlay.
 */
@Composable
fun RadioAdArtwork(
    ads: List<AdSpot>,
    playingRadio: Boolean,
    source: String,
    /** Host radio-player volume — ads play at this level so they sound like the station. */
    adVolumePercent: Int = RadioListenerStore.DEFAULT_AD_VOLUME,
    onAdVolume: (Int) -> Unit = {},
    onAdAudible: (Boolean) -> Unit = {},
    flash: RadioSignal? = null,
    onDismissFlash: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Only ads with a URL that are already live.
    val liveAds = remember(ads) {
        // The clock is read only when the ads list changes, so an ad whose liveAt passes later
        // appears only after the list is recomputed; liveAt of zero or below means no wait.
        val now = System.currentTimeMillis()
        ads.filter { it.url.isNotBlank() && (it.liveAt <= 0L || it.liveAt <= now) }
    }
    // The index resets to 0 whenever the filtered list changes.
    var idx by remember(liveAds) { mutableStateOf(0) }
    // The index wraps with the list size, so idx 5 with three ads selects the third; an empty list
    // gives getOrNull(0), which is null.
    val current = liveAds.getOrNull(liveAds.ifEmpty { null }?.let { idx % it.size } ?: 0)
    // One controller serves every ad for this box's lifetime and is stopped when the box leaves
    // the composition.
    val adBed = remember { AdMediaController() }
    var adStatus by remember { mutableStateOf<String?>(null) }
    // Checked once; if it returns false, every ad uses the playAdOnce path below and the box shows
    // the unavailable notice.
    val fxOk = remember { JavaFxAds.ensureStarted() }

    // Keep the ad player at the host volume.
    LaunchedEffect(adVolumePercent) { adBed.setVolume(adVolumePercent) }
    // Duck the ad bed while someone speaks on-air.
    LaunchedEffect(adBed) {
        // Speech state is rechecked every 150 ms; the loop ends only when the effect is cancelled
        // at the delay.
        while (true) {
            adBed.duckForSpeech(SpeechOnAir.active())
            delay(150)
        }
    }
    // A new ad, a change in radio play state or in the count of live ads cancels the current run,
    // including any pending 90 s wait.
    LaunchedEffect(current?.id, current?.url, playingRadio, liveAds.size) {
        // This flag makes sure that an end, an error and the timeout move on only one step per
        // run, even if more than one of them fires.
        var advanced = false
        fun advance() {
            if (advanced || liveAds.isEmpty()) return
            advanced = true
            onAdAudible(false)
            // The index wraps, so after the third of three ads it goes back to 0; the changed ad
            // id then restarts this effect with the next ad.
            idx = (idx + 1) % liveAds.size
        }
        // With the radio stopped or no live ad, the ad player is silenced and its status cleared.
        if (!playingRadio || current == null) {
            adBed.stop(); onAdAudible(false); adStatus = null; return@LaunchedEffect
        }
        // Work out this ad's loudness gain before it plays.
        adStatus = "Loading…"
        // The loudness is measured on the IO dispatcher before playback starts, and the resulting
        // gain is set on the controller before play is called.
        val adRmsDb = withContext(Dispatchers.IO) { measureAdLoudness(current) }
        adBed.adGain = AdLoudness.gainFor(adRmsDb)
        // The controller callbacks go through HostUiErrors.onUi before they touch Compose state or
        // advance the index.
        adBed.onEnded = { HostUiErrors.onUi { advance() } }
        adBed.onError = { msg -> HostUiErrors.onUi { adStatus = msg; advance() } }
        adBed.onPlaying = {
            HostUiErrors.onUi {
                adStatus = null
                // An ad counts as audible only when the controller reports an audio track.
                onAdAudible(adBed.hasAudio)
            }
        }
        // The fallback is used when JavaFX is not running, or when neither the kind nor a
        // case-insensitive .mp4, .m4a or .mp3 in the URL marks the ad as media; a kind of "image"
        // with a .png URL takes this path.
        if (!fxOk || (current.kind != "video" && !current.url.contains(".mp4", true)
                && !current.url.contains(".m4a", true) && !current.url.contains(".mp3", true)
                && current.kind != "audio")
        ) {
            onAdAudible(true)
            // This suspends until playAdOnce returns, so the next ad starts only after this one
            // has finished.
            withContext(Dispatchers.IO) {
                playAdOnce(current)
            }
            onAdAudible(false)
            advance()
            return@LaunchedEffect
        }
        // After play starts, the run waits up to 90 s; an earlier end or error advances the index,
        // which restarts this effect and cancels the wait.
        adBed.play(current.url)
        delay(90_000)
        if (!advanced) advance()
    }
    // On dispose the ad player is stopped, the on-air speech mark is reset to 0, and the ad is
    // reported as not audible.
    DisposableEffect(Unit) {
        onDispose {
            adBed.stop()
            SpeechOnAir.mark(0)
            onAdAudible(false)
        }
    }

    Box(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(RadioBrand.navy, RadioBrand.night)))
            .border(1.dp, RadioBrand.gold.copy(alpha = 0.45f), RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // There are three layouts: a placeholder when no ad is live, the media panel when JavaFX
        // is running and the radio is playing, and otherwise a text card giving the reason.
        if (current == null) {
            Text("♪", color = RadioBrand.gold, style = MaterialTheme.typography.displaySmall)
            Text(
                L("Waiting for ads"),
                Modifier.align(Alignment.BottomCenter).padding(8.dp),
                color = RadioBrand.paper.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall,
            )
        } else if (fxOk && playingRadio) {
            // Ads play in this host app while the radio is running.
            RadioAdMediaPanel(adBed, Modifier.fillMaxSize())
            // The wave bars animate only while adStatus is null, which is after onPlaying has
            // cleared "Loading…".
            if (AudioWaves.isAudio(current.kind, current.url)) {
                AudioWaveBars(
                    adStatus == null,
                    RadioBrand.gold,
                    Modifier.align(Alignment.Center).fillMaxWidth(0.82f)
                        .height(64.dp).padding(bottom = 8.dp),
                )
            }
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f)).padding(8.dp),
            ) {
                // Any kind other than "audio" is labelled as a video ad, and a blank title shows
                // as "Ad".
                Text(
                    "${if (current.kind == "audio") "AUDIO AD" else "VIDEO AD"} · ${current.title.ifBlank { "Ad" }}",
                    color = RadioBrand.gold, style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                )
                adStatus?.let {
                    Text(it, color = RadioBrand.paper.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                }
            }
        } else {
            // Radio off, or JavaFX unavailable — show the ad identity + reason.
            Column(
                Modifier.padding(12.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (current.kind == "audio") L("AUDIO AD") else L("VIDEO AD"),
                    color = RadioBrand.gold, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                // A blank title falls back to the kind that Ads.kindOf derives from the URL, in
                // upper case.
                Text(
                    current.title.ifBlank { Ads.kindOf(current.url).uppercase() },
                    color = RadioBrand.paper, style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center, maxLines = 2,
                )
                if (AudioWaves.isAudio(current.kind, current.url)) {
                    Spacer(Modifier.height(6.dp))
                    AudioWaveBars(playingRadio, RadioBrand.gold, Modifier.fillMaxWidth(0.82f).height(40.dp))
                }
                if (!playingRadio) {
                    Text(
                        L("Join & play to auto-start ads here"),
                        color = RadioBrand.paper.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                    )
                }
                if (!fxOk) {
                    Text(L("Video engine unavailable (OpenJFX)"), color = RadioBrand.live,
                        style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                }
            }
        }
        // Channel mode + RADIO LIVE chip stay visible
        if (playingRadio) {
            Surface(
                Modifier.align(Alignment.TopStart).padding(10.dp),
                shape = RoundedCornerShape(8.dp),
                color = RadioBrand.live,
            ) {
                Text(
                    " ${L("RADIO LIVE")} ", color = RadioBrand.paper,
                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                )
            }
        }
        // The source chip is hidden for a blank source or for "none", the default value.
        if (source.isNotBlank() && source != "none") {
            Surface(
                Modifier.align(Alignment.TopEnd).padding(10.dp),
                shape = RoundedCornerShape(8.dp),
                color = RadioBrand.gold.copy(alpha = 0.2f),
            ) {
                Text(" $source ", color = RadioBrand.gold, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Flash the pressed signal over the ad box.
        flash?.let {
            // The overlay is drawn last in the Box, so it sits above the ad and both chips;
            // tapping it calls onDismissFlash.
            AdsBoxSignalOverlay(
                it,
                Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 12.dp),
                onDismissFlash,
            )
        }
    }
}

/**
 * Dark card showing a signal's action and its overlay line, framed in the
 * action's accent colour. Tapping the card calls [onDismiss].
 */
@Composable
internal fun AdsBoxSignalOverlay(
    s: RadioSignal,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {},
) {
    // The colour follows the same BUY, SELL and neutral rule as the other signal cards.
    val accent = when (s.action.uppercase()) {
        "BUY" -> RadioBrand.buy
        "SELL" -> RadioBrand.sell
        else -> RadioBrand.neutral
    }
    // The overlay text is built by RadioSignalsApi.overlayLine from the whole signal.
    val line = RadioSignalsApi.overlayLine(s)
    Surface(
        onClick = onDismiss,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Color.Black.copy(alpha = 0.78f),
        border = BorderStroke(2.dp, accent),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(s.action.uppercase(), color = accent, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(4.dp))
            Text(line, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        }
    }
}
