package com.zenvovan.fm.host

import java.io.File

/** Finds FFmpeg and builds the shared encode command: one encode feeds an MP3 stream on
 *  stdout and HLS/AAC segments in the HLS directory. */
object Ffmpeg {

    /** Locate ffmpeg: the ARZ_FFMPEG env override first, then PATH. null if absent. */
    fun find(env: Map<String, String> = System.getenv()): String? {
        // The override is used only if that file is executable. Otherwise PATH is searched.
        env["ARZ_FFMPEG"]?.let { if (File(it).canExecute()) return it }
        // Windows executables need the .exe suffix to be found on PATH.
        val name = if (System.getProperty("os.name").lowercase().contains("win")) "ffmpeg.exe" else "ffmpeg"
        return (env["PATH"] ?: "").split(File.pathSeparator)
            .map { File(it, name) }
            .firstOrNull { it.canExecute() }?.path
    }

    /** The ffmpeg argv: raw s16le@22050 mono stdin → MP3 on stdout + HLS/AAC to [hlsDir].
     *  Pure + unit-testable. */
    fun args(ffmpeg: String, hlsDir: File, bitrateK: Int = 64): List<String> {
        // These input flags must match the raw stream fed in: s16le, 22050 Hz, mono. Both outputs
        // map the same input, so one stdin feeds two encoders.
        return listOf(
            ffmpeg, "-hide_banner", "-loglevel", "error",
            "-f", "s16le", "-ar", "${Audio.RATE}", "-ac", "1", "-i", "pipe:0",
            // MP3 to stdout
            "-map", "0:a", "-c:a", "libmp3lame", "-b:a", "${bitrateK}k", "-f", "mp3", "pipe:1",
            // HLS/AAC to hlsDir
            "-map", "0:a", "-c:a", "aac",
            "-b:a", "${bitrateK}k", "-f", "hls",
            "-hls_time", "4", "-hls_list_size", "6",
            "-hls_flags", "delete_segments+omit_endlist",
            "-hls_segment_filename", File(hlsDir, "seg%05d.ts").path,
            File(hlsDir, "index.m3u8").path,
        )
    }
}
