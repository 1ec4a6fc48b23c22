package com.zenvovan.fm.host

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun RadioAdArtwork(
    ads: List<AdSpot>,
    playingRadio: Boolean,
    source: String,
    /** Host radio-player volume — ads play at this level so they sound like the station. */
    adVolumePercent: Int = 85,
    onAdVolume: (Int) -> Unit = {},
    onAdAudible: (Boolean) -> Unit = {},
    flash: RadioSignal? = null,
    onDismissFlash: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Only ads with a URL that are already live.
    val liveAds = remember(ads) {
        val now = System.currentTimeMillis()
        // An ad with no schedule (liveAt of zero or less) counts as live at once. The filter runs
        // only when `ads` changes, so an ad scheduled for later appears only after the list is
        // passed in again.
        ads.filter { it.url.isNotBlank() && (it.liveAt <= 0L || it.liveAt <= now) }
    }
    // Restarts at the first ad whenever the live list changes.
    var idx by remember(liveAds) { mutableStateOf(0) }
    // The modulo keeps a stale index in range after the list shrinks; an empty list gives index 0
    // and so a null ad.
    val current = liveAds.getOrNull(liveAds.ifEmpty { null }?.let { idx % it.size } ?: 0)
    val adBed = remember { AdMediaController() }
    var adStatus by remember { mutableStateOf<String?>(null) }
    // JavaFX availability is checked once, on first composition.
    val fxOk = remember { JavaFxAds.ensureStarted() }

    // Keep the ad player at the host volume.
    LaunchedEffect(adVolumePercent) { adBed.setVolume(adVolumePercent) }
    // Duck the ad bed while someone speaks on-air.
    LaunchedEffect(adBed) {
        // Polls every 150 ms; the loop ends when this composable leaves, since the effect is then
        // cancelled at the delay.
        while (true) {
            adBed.duckForSpeech(SpeechOnAir.active())
            delay(150)
        }
    }
    // Advancing `idx` changes the current ad's id, which restarts this effect for the next ad.
    LaunchedEffect(current?.id, current?.url, playingRadio, liveAds.size) {
        // The ended callback, the error callback and the timeout can each call advance; this flag
        // lets only the first move on.
        var advanced = false
        fun advance() {
            if (advanced || liveAds.isEmpty()) return
            advanced = true
            onAdAudible(false)
            idx = (idx + 1) % liveAds.size
        }
        // With the radio off or no ad, the player stops and nothing is reported as audible.
        if (!playingRadio || current == null) {
            adBed.stop(); onAdAudible(false); adStatus = null; return@LaunchedEffect
        }
        // Work out this ad's loudness gain before it plays.
        adStatus = "Loading…"
        val lrc = withContext(Dispatchers.IO) { adGainFor(current) }
        adBed.setAdGain(AdLoudness.gainFor(lrc))
        // Player callbacks touch Compose state, so they go through HostUiErrors.onUi.
        adBed.setOnEnded { HostUiErrors.onUi { advance() } }
        adBed.setOnError { msg -> HostUiErrors.onUi { adStatus = msg; advance() } }
        adBed.setOnPlaying {
            HostUiErrors.onUi {
                adStatus = null
                onAdAudible(adBed.hasAudio)
            }
        }
        // Media that is not video or audio by kind or URL (.mp4, .m4a, .mp3, any case), or any
        // media without JavaFX, is only probed. It counts as audible during the probe, then is
        // skipped.
        if (!fxOk || (current.kind != "video" && !current.url.contains(".mp4", true)
                && !current.url.contains(".m4a", true) && !current.url.contains(".mp3", true)
                && current.kind != "audio")
        ) {
            onAdAudible(true)
            withContext(Dispatchers.IO) {
                adMediaProbe(current)
            }
            onAdAudible(false)
            advance()
            return@LaunchedEffect
        }
        adBed.play(current.url)
        // Caps an ad at 90 000 ms when neither the ended nor the error callback fires. If the
        // effect restarts first, the delay is cancelled and this ad does not advance.
        delay(90_000)
        if (!advanced) advance()
    }
    // On leaving composition, stop the ad, clear the on-air speech mark and report silence, so no
    // state outlives the panel.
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
                // Any kind other than "audio" is labelled VIDEO AD.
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
        // "none" is treated the same as no source.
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
            AdsBoxSignalOverlay(
                it,
                Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 12.dp),
                onDismissFlash,
            )
        }
    }
}
