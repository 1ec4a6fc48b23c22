/*
 * Keeps the AI host settings as pretty-printed JSON in ai-room.json, which by default sits in the
 * station config file's folder; load swaps any failure for defaults.
 */
package com.zenvovan.fm.host

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class AiRoomSettings(
    val openAiModel: String = "",
    val geminiModel: String = "",
    val hostVoice: String = "female",
    val voiceEngine: String = "free",
    val elevenFemaleVoiceId: String = "",
    val elevenMaleVoiceId: String = "",
) {
    companion object {
        /**
         * Extra keys in the file are skipped, not rejected, and defaults are written so saved
         * files list every field.
         */
        private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

        fun file(dir: File = StationConfig.defaultFile().parentFile): File =
            File(dir, "ai-room.json")

        fun load(dir: File = StationConfig.defaultFile().parentFile): AiRoomSettings =
            runCatching { json.decodeFromString<AiRoomSettings>(file(dir).readText().removePrefix("\uFEFF")) }
                .getOrElse { AiRoomSettings() }

        fun save(s: AiRoomSettings, dir: File = StationConfig.defaultFile().parentFile) {
            // The folder is created first so writing works on the first save.
            dir.mkdirs()
            file(dir).writeText(json.encodeToString(s))
        }
    }
}
