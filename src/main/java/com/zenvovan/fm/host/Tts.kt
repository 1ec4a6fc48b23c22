package com.zenvovan.fm.host

/**
 * Bring a speech clip to the announcement loudness target before it goes
 * on air.
 */
fun AudioClip.loudForAir(): AudioClip =
    AudioClip(Loudness.normalizeSpeech(pcm, AnnouncementLevel.targetRmsDb()))

/** The host's default speech engine, built from Windows SAPI and eSpeak NG. */
fun defaultTts(): TtsEngine {
    // Both lists hold the same two engines in opposite order of preference, built fresh on each
    // call.
    return LanguageTts(
        listOf(WindowsSapiTts(), EspeakNgTts()),
        listOf(EspeakNgTts(), WindowsSapiTts()),
    )
}
