package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Starts the station from station.json: the HTTP server, its channels and timers, with the real
 * speech engines and music (driven from the Music tab). Its log lines go to the activity log.
 */
fun HostApp.goLive() {
    if (runtime != null) return
    runCatching {
        HostRuntime(StationConfig.load(configFile), defaultTts(), configFile = configFile, enableMusic = true)
    }.onSuccess { rt ->
        rt.server.log = ::log
        rt.server.startWatchdog()
        runtime = rt
        reloadCfg()
        startInternet(rt)
        log("Live on port ${rt.server.port}")
    }.onFailure { log("Could not go live: ${it.message}") }
}

/** Stops the station and frees its ports; also run when the window closes. */
fun HostApp.stop() {
    val rt = runtime ?: return
    runtime = null
    stopInternet()
    runCatching { rt.close() }.onFailure { log("Stop: ${it.message}") }
    log("Stopped")
}

/** Station tab: Go live / Stop with the status line, the announcer languages, and the webhook
 *  address and token that signal sources post to. */
@Composable
fun StationTab(app: HostApp) {
    val rt = app.runtime
    val cfg = app.cfg
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (rt == null) Button(onClick = { Thread({ app.goLive() }, "arz-go-live").start() }) { Text(L("Go live")) }
            else Button(onClick = { app.stop() }) { Text(L("Stop")) }
            Text(
                if (rt != null) HostStrings.t(app.uiLang, "status.live") + "  " +
                    HostStrings.t(app.uiLang, "status.port", rt.server.port)
                else HostStrings.t(app.uiLang, "status.stopped"),
                style = MaterialTheme.typography.titleMedium,
            )
        }

        StationInternetCard(app)

        HorizontalDivider()
        Text(L("Announcer languages"), style = MaterialTheme.typography.titleMedium)
        Text(L("Signals and announcements are spoken on each of these channels."),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        val on = cfg.enabledAnnouncerLanguages
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Announcer.languages.forEach { l ->
                FilterChip(selected = l in on, onClick = {
                    // At least one language stays on; the running station reads the file live.
                    val next = if (l in on) on - l else on + l
                    if (next.isNotEmpty()) runCatching {
                        StationConfig.save(StationConfig.load(app.configFile).copy(enabledLanguages = next), app.configFile)
                        app.reloadCfg()
                    }.onFailure { app.log("Could not save languages: ${it.message}") }
                }, label = { Text(LANG_NAMES[l] ?: l) })
            }
        }

        HorizontalDivider()
        Text(L("Signal webhook"), style = MaterialTheme.typography.titleMedium)
        Text(L("Signal sources on this PC post JSON here, with the token in the X-ARZ-Token header."),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        SelectionContainer {
            Column {
                Text("POST http://127.0.0.1:${rt?.server?.port ?: cfg.port}/v1/signal")
                Text(L("Token") + ": " + cfg.webhookToken)
            }
        }
    }
}
