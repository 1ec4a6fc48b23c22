/*
 * Synthesises a sample with the current room settings and plays its PCM on the local speakers,
 * both off the caller's thread. Afterwards it reports the outcome through Compose state and the
 * log. The voice list comes from elevenState, and busyState is cleared on success and on failure.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Speaks a sample with the current room settings on this PC's speakers and reports
 * the outcome in the test line and the log.
 */
internal suspend fun runVoiceTest(
    keys: AiKeyStore,
    http: AiHttp,
    settingsState: MutableState<AiRoomSettings>,
    elevenState: MutableState<AiListResult<AiVoice>>,
    busyState: MutableState<Boolean>,
    log: (String) -> Unit,
    testLineState: MutableState<Pair<String, Boolean>?>,
) {
    // Speaking and playback block, so both run on the IO dispatcher. The state writes below happen
    // only after this returns.
    withContext(Dispatchers.IO) {
        runCatching {
            AiMasterRoom.speak(
                settings = settingsState.value,
                keys = keys,
                http = http,
                elevenVoices = elevenState.value.items,
            ).also { LocalSpeaker.play(it.clip.pcm) }
        }
    }.onSuccess { spoken ->
        busyState.value = false
        testLineState.value =
            if (spoken.warning != null) {
                // A warning still marks the test line as unsuccessful (false), even though audio
                // played.
                spoken.warning + " Played the free English voice instead." to false
            } else {
                "Played: ${spoken.voiceName} (${spoken.engine})." to true
            }
        log("AI Room: voice test - ${spoken.engine}${if (spoken.warning != null) " (fallback)" else ""}")
    }.onFailure {
        // Any exception from synthesis or playback lands here and gives this same speaker message.
        busyState.value = false
        testLineState.value = "Could not play sound on this PC's speakers." to false
        log("AI Room: voice test - no speaker output")
    }
}
