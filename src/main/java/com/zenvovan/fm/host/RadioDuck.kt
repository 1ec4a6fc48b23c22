package com.zenvovan.fm.host

/**
 * Host-side ducking of station audio while an ad is audible, capped so the
 * station is only lowered, never faded to silence.
 */
object RadioDuck {
    /** Upper limit, in percent, on how far an audible ad lowers the station. */
    const val MAX_DUCK_PERCENT = 80

    /** Decide the station's playback volume right now (0-100). */
    fun level(
        volumePercent: Int,
        adVolumePercent: Int,
        adAudible: Boolean,
        speechOnAir: Boolean,
    ): Int {
        val base = volumePercent.coerceIn(0, 100)
        // Speech on air is never ducked.
        if (speechOnAir) return base
        if (!adAudible) return base
        val duck = adVolumePercent.coerceIn(0, MAX_DUCK_PERCENT)
        // Integer math: volume 50 with ad 100 caps duck at 80, giving 50*20/100 = 10.
        return base * (100 - duck) / 100
    }
}
