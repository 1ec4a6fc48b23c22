package com.zenvovan.fm.host

import java.io.File
import java.util.concurrent.TimeUnit

/** TTS engine running espeak-ng as a subprocess; speaks en, ur and hi and
 *  returns the pipeline's mono PCM. */
class EspeakNgTts(private val found: () -> EspeakNg.Located? = { EspeakNg.locate() }) : TtsEngine {

    override val name = "espeak-ng"

    override fun available(): Boolean = found() != null

    /** Only the locales this engine has voices for. */
    override fun supports(lang: String): Boolean =
        EspeakNg.voice(lang) in setOf("en", "ur", "hi")

    override fun synthesize(text: String, lang: String): AudioClip {
        val loc = found() ?: error("espeak-ng not installed")
        val out = File.createTempFile("arz-espeak", ".wav")
        try {
            val p = ProcessBuilder(EspeakNg.command(loc, out, lang))
                .redirectErrorStream(true)
                .start()
            // Closing stdin marks the end of the text, and it must happen before the output is
            // read.
            p.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            // stderr is merged into this stream and read to the end first, so the child cannot
            // block on a full pipe.
            val err = p.inputStream.readBytes()
            // Output under 100 bytes counts as a failure, even when the exit code is 0.
            val ok = p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0 && out.length() >= 100
            check(ok) { "espeak-ng ${EspeakNg.voice(lang)} failed: ${String(err, Charsets.UTF_8).take(200)}" }
            return Audio.fromWav(out.readBytes()).loudForAir()
        } finally {
            out.delete()
        }
    }
}
