package com.zenvovan.fm.host

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Zero-dependency TTS via an **external command** - `piper` or `espeak-ng`. The text goes to the
 * command's stdin and the command writes a WAV to a temp file. [detect] picks the engine:
 * Piper when it is installed and its model is configured, else espeak-ng.
 *
 *  - piper       : `piper --model PATH --output_file FILE` (text on stdin).
 *  - espeak-ng   : `espeak-ng -v LANG -w FILE --stdin` (text on stdin); LANG is `ur`, `hi`
 *                  or `en`.
 */
class CommandTts(
    private val kind: String = detect() ?: "espeak-ng",
    private val piperModel: String? = System.getenv("ARZ_PIPER_MODEL"),
) : TtsEngine {
    override val name = "local-$kind"
    /**
     * Piper also needs a model path, while espeak-ng needs only the binary.
     */
    override fun available(): Boolean =
        which(kind) != null && (kind != "piper" || piperModel != null)

    override fun synthesize(text: String, lang: String): AudioClip {
        val out = File.createTempFile("arz-tts", ".wav")
        try {
            val cmd = if (kind == "piper") {
                // The assertion throws when no model is set, which is exactly when available()
                // reports false.
                listOf("piper", "--model", piperModel!!, "--output_file", out.path)
            } else {
                // Only ur and hi pass through; any other code, such as "fr", falls back to "en".
                val v = mapOf("ur" to "ur", "hi" to "hi").getOrDefault(lang, "en")
                listOf("espeak-ng", "-v", v, "-w", out.path, "--stdin")
            }
            // The engine's log output is discarded, so a full pipe cannot stall it.
            val p = ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // Closing stdin ends the text so the engine can finish writing the WAV.
            p.outputStream.use { it.write(text.toByteArray()) }
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly()
                error("$kind failed")
            }
            return Audio.fromWav(out.readBytes()).loudForAir()
        } finally {
            // The temp WAV is removed whether synthesis succeeds or throws.
            out.delete()
        }
    }

    companion object {
        /** Resolve a command on PATH, or null. */
        fun which(cmd: String): File? {
            val path = System.getenv("PATH") ?: ""
            // Each PATH entry is tried bare and with .exe, so one lookup serves Windows too. The
            // first executable match in PATH order wins.
            return path.split(File.pathSeparator).asSequence()
                .flatMap { sequenceOf(File(it, cmd), File(it, "$cmd.exe")) }
                .firstOrNull { it.canExecute() }
        }

        /** The best available engine: piper (if installed + configured) else espeak-ng, else null. */
        fun detect(): String? = listOf("piper", "espeak-ng").firstOrNull { which(it) != null &&
            (it != "piper" || System.getenv("ARZ_PIPER_MODEL") != null) }
    }
}
