package com.zenvovan.fm.host

/** Render one test announcement in [lang] and play it. Returns the status line:
 *  the voice that rendered, or why it could not play. Synthesis blocks, so a
 *  button should call this from a worker thread. Uses the live runtime's engine
 *  when there is one, [localTts] otherwise. */
internal fun synthesizeVoice(
    runtime: HostRuntime?, localTts: TtsEngine, lang: String,
): String {
    val engine = runtime?.tts ?: localTts
    val clip = engine.synthesize(Announcer.testAnnounce(lang), lang)
    // A playback failure becomes the returned status line, but a synthesis failure in the line
    // above is thrown to the caller.
    return runCatching { LocalSpeaker.play(clip.pcm) }
        .fold({ engine.lastVoice }, { "no speakers (${it.message})" })
}
