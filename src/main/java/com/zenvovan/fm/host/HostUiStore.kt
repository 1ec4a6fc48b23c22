package com.zenvovan.fm.host

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Reads/writes [UiPrefs] to ~/.zenvovan-fm/ui-prefs.json. Decoding ignores unknown keys; a missing file or
 * any read/parse problem falls back to default prefs.
 */
object HostUiStore {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Canonical location of the UI-shape prefs file, default under the user's home. */
    fun file(home: File = File(System.getProperty("user.home"))): File =
        File(home, ".zenvovan-fm/ui-prefs.json")

    fun load(f: File = file()): UiPrefs =
        runCatching {
            // Non-local return out of the inline lambda: a missing file yields defaults without
            // reading.
            if (!f.isFile) return UiPrefs()
            // A leading byte-order mark from an editor would otherwise fail decoding and silently
            // reset prefs.
            val text = f.readText().removePrefix("\ufeff")
            json.decodeFromString(UiPrefs.serializer(), text)
        }.getOrElse { UiPrefs() }

    /** Writes the prefs, creating the parent directory if needed. */
    fun save(p: UiPrefs, f: File = file()) {
        // Unlike load, save is unguarded; I/O errors reach the caller.
        f.parentFile?.mkdirs()
        f.writeText(json.encodeToString(UiPrefs.serializer(), p))
    }
}
