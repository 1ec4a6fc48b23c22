package com.zenvovan.fm.host

import java.io.File

/** Locates espeak-ng and builds its command line.
 *
 *  Locate order: $ARZ_ESPEAK (exe path) → ./espeak-ng/ beside the jar (or one
 *  dir up) → PATH. Data dir: $ARZ_ESPEAK_DATA, else espeak-ng-data/ beside the
 *  exe. Text is passed on stdin. */
object EspeakNg {
    data class Located(val exe: File, val data: File?)

    /** Language code → espeak-ng voice. */
    fun voice(lang: String): String = when (lang.lowercase().take(2)) {
        "ur" -> "ur"
        "hi" -> "hi"
        else -> "en"
    }

    fun locate(
        env: Map<String, String> = System.getenv(),
        jarDir: File? = jarDirectory(),
    ): Located? {
        // The override counts only if it names an existing file. Otherwise the jar-relative
        // candidates are tried, then PATH, and null means none was found.
        val exe = env["ARZ_ESPEAK"]?.let(::File)?.takeIf(File::isFile)
            ?: jarDir?.let { dir ->
                listOf(
                    File(dir, "espeak-ng/espeak-ng.exe"),
                    File(dir, "espeak-ng/espeak-ng"),
                    File(dir, "../espeak-ng/espeak-ng.exe"),
                    File(dir, "../espeak-ng/espeak-ng"),
                ).firstOrNull(File::isFile)
            }
            ?: CommandTts.which("espeak-ng")
            ?: return null
        // The data directory is optional. When it is null, no --path argument is added.
        val data = env["ARZ_ESPEAK_DATA"]?.let(::File)?.takeIf(File::isDirectory)
            ?: File(exe.parentFile, "espeak-ng-data").takeIf(File::isDirectory)
        return Located(exe, data)
    }

    /** Pure command builder — testable without espeak-ng installed. */
    fun command(loc: Located, wav: File, lang: String): List<String> = buildList {
        add(loc.exe.path)
        if (loc.data != null) add("--path=${loc.data.path}")
        add("-v"); add(voice(lang))
        add("-w"); add(wav.path)
        // The text goes in on stdin rather than as an argument, so it never needs shell quoting.
        add("--stdin")
    }

    /**
     * Any failure here gives null, and locate then skips the jar-relative candidates.
     */
    private fun jarDirectory(): File? = runCatching {
        val domain = EspeakNg::class.java.protectionDomain ?: return null
        val src = domain.codeSource ?: return null
        val loc = src.location ?: return null
        // The code location is the jar file when packaged, so its directory is used. A classes
        // directory is used as it is.
        loc.toURI().let(::File).let { if (it.isFile) it.parentFile else it }
    }.getOrNull()
}
