package com.zenvovan.fm.host

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Per-user persistence for the Smart Radio listener preferences.
 *
 * Path: `~/.zenvovan-fm/radio-listener.json`.
 *
 * Best-effort IO: a missing or corrupt file is fine — defaults apply and the file is rewritten on
 * the next change.
 */
object RadioListenerStore {

    const val DEFAULT_AD_VOLUME = 85
    const val AD_LEVEL = 2

    @Serializable
    data class Prefs(
        val passcode: String = "",
        val autoJoin: Boolean = true,
        /** Playback volume in percent. */
        val volumePercent: Int = 80,
        /** Volume in percent used for ad segments. */
        val adVolumePercent: Int = DEFAULT_AD_VOLUME,
        /** Version of the ad-volume setting (defaults to 0); below [AD_LEVEL] the ad volume starts at [DEFAULT_AD_VOLUME]. */
        val adLevel: Int = 0,
    )

    fun file(home: File = File(System.getProperty("user.home"))): File =
        File(home, ".zenvovan-fm/radio-listener.json")

    /**
     * Unknown keys are skipped on load, and encodeDefaults writes every field, even ones left at
     * their defaults.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    /** Reads the prefs; tolerant of a missing/corrupt file (returns defaults). */
    fun load(f: File = file()): Prefs = try {
        // A leading byte-order mark is stripped before decoding, and any read or parse failure
        // falls through to defaults.
        if (!f.isFile) Prefs()
        else json.decodeFromString<Prefs>(f.readText().removePrefix("\uFEFF"))
    } catch (_: Throwable) {
        Prefs()
    }

    /** Writes the prefs, creating parent dirs. */
    fun save(p: Prefs, f: File = file()) {
        f.parentFile?.mkdirs()
        f.writeText(json.encodeToString(Prefs.serializer(), p))
    }

    /**
     * LOGOUT: wipes the saved passcode, preserving all other listener preferences.
     */
    fun forget(f: File = file()) {
        // A corrupt or missing file loads as defaults, so this rewrite also resets every other
        // field to its default.
        val cur = load(f)
        save(
            cur.copy(
                passcode = "",
            ),
            f,
        )
    }
}
