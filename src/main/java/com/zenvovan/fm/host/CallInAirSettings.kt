package com.zenvovan.fm.host

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The call-in auto on-air switch and its daily AI budget, kept in the `call-in/` folder. */
@Serializable
data class CallInAirSettings(
    val autoOnAir: Boolean = false,
    val maxAiPerDay: Int = 50,
) {
    companion object {
        private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

        fun file(dir: File): File = File(dir, "auto-air.json")

        /** A missing or unparsable file yields all defaults. */
        fun load(dir: File): CallInAirSettings =
            runCatching { json.decodeFromString<CallInAirSettings>(file(dir).readText().removePrefix("\uFEFF")) }
                .getOrElse { CallInAirSettings() }

        fun save(s: CallInAirSettings, dir: File) {
            dir.mkdirs()
            file(dir).writeText(json.encodeToString(s))
        }
    }
}
