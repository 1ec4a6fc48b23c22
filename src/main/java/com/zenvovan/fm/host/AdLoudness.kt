package com.zenvovan.fm.host

import java.util.concurrent.ConcurrentHashMap

/** Audio-mastering helpers for ad playback.
 *  Normalizes an ad's perceived loudness to a shared target and translates the slider into
 *  perceptual (non-linear) playback volume. */
object AdLoudness {
    const val TARGET_RMS_DB = -20.0
    const val UNKNOWN_GAIN = 0.5   // used when we can't measure an ad (avoid blaring)
    /** Factor applied to the ad bed while the host talks (ducking). */
    const val SPEECH_DUCK = 0.12

    private val cache = ConcurrentHashMap<String, Double>()

    /** Gain that shifts an ad measured at [adRmsDb] to the shared target loudness. */
    fun gainFor(adRmsDb: Double?): Double {
        // Readings below -70 dB are treated as unmeasurable and get the fallback gain.
        if (adRmsDb == null || adRmsDb < -70.0) return UNKNOWN_GAIN
        // The gain only ever attenuates. An ad at -12 dB gets -8 dB, and one at -55 dB is clamped
        // to -30 dB. An ad quieter than the target, e.g. -25 dB, gets 0 dB and is never boosted.
        val deltaDb = (TARGET_RMS_DB - adRmsDb).coerceIn(-30.0, 0.0)
        return Loudness.dbToLin(deltaDb)
    }

    /** Perceptual mapping: 0..100 slider → 0..1 playback fraction (squared gives a natural fade). */
    fun sliderToLinear(pct: Int): Double {
        val p = pct.coerceIn(0, 100) / 100.0
        // 50% gives 0.25 and 80% gives 0.64.
        return p * p
    }

    /** Final output volume for the ad player. While [speechOnAir] the ad bed is ducked hard so the
     *  host's voice dominates. Otherwise it's the slider volume scaled by the measured [adGain]
     *  so the ad plays at the target loudness. */
    fun volume(sliderPct: Int, adGain: Double, speechOnAir: Boolean): Double {
        val duck = if (speechOnAir) SPEECH_DUCK else 1.0
        return (sliderToLinear(sliderPct) * adGain * duck).coerceIn(0.0, 1.0)
    }

    /** Estimates the perceived loudness (RMS dBFS) of the head of [url], reading at most
     *  [maxSeconds] worth of data. Only mp3/wav urls are measured. Returns null if the format
     *  isn't handled or anything fails. Cached per url. Blocking — call off the main thread. */
    fun measureUrl(
        url: String,
        maxSeconds: Int = 20,
        opener: TrackOpener = HttpTrackOpener(4_000, 8_000),
    ): Double? {
        cache[url]?.let { return it }
        val measured = runCatching {
            // The query string is dropped and case folded so "A.MP3?x=1" still passes the
            // extension check.
            val path = url.lowercase().substringBefore('?')
            if (!path.endsWith(".mp3") && !path.endsWith(".wav")) return@runCatching null
            opener.open(url).use { src ->
                val want = 44_100 * maxSeconds
                val buf = ByteArray(want)
                var got = 0
                while (got < want) {
                    val n = src.read(buf, got, minOf(16_384, want - got))
                    if (n < 0) break
                    got += n
                }
                // Fewer than 22,050 bytes yields null.
                if (got < 22_050) return@use null        // too little data to measure
                Loudness.measure(buf.copyOf(got)).rmsDb
            }
        }.getOrNull()
        // Only successful measurements are cached, so a failed or unsupported url is tried again
        // on the next call.
        if (measured != null) cache[url] = measured
        return measured
    }
}
