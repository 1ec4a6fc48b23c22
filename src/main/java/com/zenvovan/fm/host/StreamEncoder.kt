/*
 * Runs one ffmpeg process per instance: a feeder thread drains broadcaster PCM frames into its
 * stdin, and a reader thread copies its stdout in chunks of up to 4096 bytes to every subscribed
 * MP3 queue. HLS files land in hlsDir, and playlist and segment read them back from disk on each
 * call. Both threads and close share the running flag; close clears it first, so stream errors
 * caused by teardown are not logged.
 */
package com.zenvovan.fm.host

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Owns one ffmpeg process. PCM frames from the broadcaster are fed to its
 * stdin; its stdout (MP3) is distributed to live listeners, and HLS segments
 * plus the index playlist are written to hlsDir and served from there.
 */
class StreamEncoder(
    private val broadcaster: Broadcaster,
    ffmpeg: String,
    val hlsDir: File = Files.createTempDirectory("arz-hls").toFile(),
    private val log: (String) -> Unit = {},
) : AutoCloseable {

    private val proc = ProcessBuilder(Ffmpeg.args(ffmpeg, hlsDir))
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()

    private val pcm = broadcaster.subscribe()
    private val mp3Listeners = CopyOnWriteArrayList<LinkedBlockingQueue<ByteArray>>()

    @Volatile private var running = true

    @Volatile
    var mp3Bytes: Long = 0
        private set

    private val feeder = Thread({
        try {
            proc.outputStream.use { out ->
                while (running) {
                    // The one-second timeout lets the loop recheck running instead of blocking
                    // forever once close has run.
                    val frame = pcm.poll(1, TimeUnit.SECONDS) ?: continue
                    out.write(frame)
                    out.flush()
                }
            }
        } catch (e: Exception) {
            if (running) log("encoder input stopped: ${e.message}")
        }
    }, "arz-enc-in").apply { isDaemon = true; start() }

    private val reader = Thread({
        try {
            proc.inputStream.use { input ->
                val buf = ByteArray(4096)
                while (running) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // The copy is needed because buf is overwritten by the next read.
                    val slice = buf.copyOf(n)
                    mp3Bytes += n
                    // offer drops the chunk for any listener whose queue already holds 200
                    // entries, so a slow listener never stalls the reader.
                    mp3Listeners.forEach { it.offer(slice) }
                }
            }
        } catch (e: Exception) {
            if (running) log("encoder output stopped: ${e.message}")
        }
    }, "arz-enc-out").apply { isDaemon = true; start() }

    val alive: Boolean get() = proc.isAlive

    fun subscribeMp3(): LinkedBlockingQueue<ByteArray> {
        val q = LinkedBlockingQueue<ByteArray>(200)
        mp3Listeners.add(q)
        return q
    }

    fun unsubscribeMp3(q: LinkedBlockingQueue<ByteArray>) {
        mp3Listeners.remove(q)
    }

    fun playlist(): String? {
        val f = File(hlsDir, "index.m3u8")
        return if (f.exists()) f.readText() else null
    }

    fun segment(name: String): ByteArray? {
        // Names are checked before being joined to hlsDir, so only names Hls accepts reach the
        // file system.
        if (!Hls.isSegmentName(name)) return null
        val f = File(hlsDir, name)
        return if (f.exists()) f.readBytes() else null
    }

    override fun close() {
        running = false
        broadcaster.unsubscribe(pcm)
        runCatching { proc.outputStream.close() }
        proc.destroy()
        if (!proc.waitFor(3, TimeUnit.SECONDS)) proc.destroyForcibly()
        // Only segment files and the index are removed; if anything else remains, deleting the
        // directory fails.
        hlsDir.listFiles()?.forEach { if (Hls.isSegmentName(it.name) || it.name == "index.m3u8") it.delete() }
        hlsDir.delete()
    }
}
