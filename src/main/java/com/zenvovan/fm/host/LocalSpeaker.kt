package com.zenvovan.fm.host

import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/**
 * Plays a clip on the host's own default output device. Wraps the raw-PCM clip in a WAV
 * header so javax.sound.sampled can open it, then closes the clip from a daemon thread once
 * it has finished, so the caller never blocks.
 */
object LocalSpeaker {
    fun play(pcm: ByteArray) {
        val input = AudioSystem.getAudioInputStream(ByteArrayInputStream(Audio.pcmWav(pcm)))
        playStream(input)
    }

    /** Play a clip file straight from disk. */
    fun playFile(file: File) {
        // The clip holds its own copy of the audio once opened, so the file is closed right after.
        AudioSystem.getAudioInputStream(file).use { playStream(it) }
    }

    private fun playStream(input: AudioInputStream) {
        val clip = AudioSystem.getClip()
        clip.open(input)
        clip.start()
        Thread({
            try {
                // Waits the clip length plus a 200 ms margin, e.g. a 2.5 s clip closes after 2700
                // ms.
                Thread.sleep(clip.microsecondLength / 1000 + 200)
            } catch (_: InterruptedException) {
            } finally {
                // A failing close must not escape the daemon thread.
                runCatching { clip.close() }
            }
        }, "arz-speaker").apply { isDaemon = true }.start()
    }
}
