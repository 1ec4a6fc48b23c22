package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** What `/v1/ads` serves for [c] (as HostServer answers it): the station's adSpots, else its
 *  ads list or the files of the ads folder [dir]. */
internal fun servedAds(c: StationConfig, dir: File?): JsonObject =
    if (c.adSpots.isNotEmpty()) Ads.spotsToJson(c.adsSource.ifBlank { "local" }, c.adSpots, dir)
    else Ads.toJson(Ads.pick(c.ads.ifEmpty { Ads.folder(dir) }, c.defaultAds, dir))

/** The `ads` folder beside the config, as HostRuntime uses it. */
private fun HostApp.adsDir(): File = runtime?.adsDir ?: File(configFile.absoluteFile.parentFile, "ads")

/** What the station serves now (re-read every 5 s): its source, its ads, and the ads folder's files. */
@Composable
fun AdsTab(app: HostApp) {
    var tick by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(5000); tick++ } }
    val dir = app.adsDir()
    val served = remember(tick, app.cfg, dir) { runCatching { servedAds(StationConfig.load(app.configFile), dir) }.getOrNull() }
    val files = remember(tick, dir) { Ads.folder(dir) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(L("Ads the station serves"), style = MaterialTheme.typography.titleMedium)
        Text("${L("Source")}: ${served?.get("source")?.jsonPrimitive?.contentOrNull ?: "none"}")
        Ads.parseSpots(served).forEach { Text("${it.kind} · ${it.title.ifBlank { it.url }}", style = MaterialTheme.typography.bodySmall) }
        Text("${L("Ads folder")}: ${dir.path}", style = MaterialTheme.typography.titleSmall)
        if (files.isEmpty()) Text(L("No ad files. Put .mp4 or .mp3 files in this folder."), style = MaterialTheme.typography.bodySmall)
        files.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * The radio panel right of the tabs: `radio.show` opens it, `_` minimises it (playback goes on)
 * and `radio.expand` brings it back, `X` closes it. It plays the local stream of the live station.
 */
@Composable
fun RadioPanelSide(app: HostApp) {
    var open by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(true) }
    val player = remember { LocalRadioPlayer() }
    val rt = app.runtime
    var served by remember { mutableStateOf<JsonObject?>(null) }
    // The live ads, re-read while the station runs.
    LaunchedEffect(rt) {
        while (rt != null) {
            served = withContext(Dispatchers.IO) { runCatching { servedAds(StationConfig.load(app.configFile), rt.adsDir) }.getOrNull() }
            delay(15_000)
        }
    }
    Row(Modifier.fillMaxHeight()) {
        if (!open || !expanded) {
            TextButton(onClick = { open = true; expanded = true }) {
                Text(HostStrings.t(app.uiLang, if (open) "radio.expand" else "radio.show"))
            }
        }
        // Minimised, the panel stays composed at no width, so playback and ads go on.
        if (open) {
            LocalRadioPanel(
                runtime = rt,
                port = rt?.server?.port ?: app.cfg.port,
                player = player,
                onMinimize = { expanded = false },
                onClose = { open = false },
                modifier = if (expanded) Modifier else Modifier.width(0.dp).clipToBounds(),
                ads = Ads.parseSpots(served),
                adsSource = served?.get("source")?.jsonPrimitive?.contentOrNull ?: "none",
            )
        }
    }
}
