/*
 * Runs a daemon thread that, every tickMs, builds one fixed-size PCM chunk from queued speech
 * clips and offers it to subscriber queues. When a music subscription exists, each chunk is mixed
 * over a music bed at the current volume. Subscribers get the full mix, speech only, or a mix at
 * their own music level. nextChunk records the tick's speech and bed so loop can build those other
 * variants afterwards. close stops the loop, wakes its sleep and releases the music.
 */
package com.zenvovan.fm.host

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class Broadcaster(
    private val tickMs: Long = 100,
    private val music: MusicSubscription? = null,
    private val volumePercent: () -> Int = { 100 }
) : AutoCloseable {
    // Bytes per tick, rounded down to an even count; a product of 3201 becomes 3200.
    private val chunkBytes = (Audio.BYTES_PER_SEC * tickMs / 1000).toInt().let { it - (it % 2) }
    private val pending = ConcurrentLinkedQueue<ByteArray>()
    // The clip being drained and the read position in it, kept across ticks so a clip longer than
    // one chunk continues on the next tick.
    private var current: ByteArray? = null
    private var offset = 0
    private val listeners = CopyOnWriteArrayList<LinkedBlockingQueue<ByteArray>>()
    private val speechListeners = CopyOnWriteArrayList<LinkedBlockingQueue<ByteArray>>()
    private val levelListeners = ConcurrentHashMap<LinkedBlockingQueue<ByteArray>, Int>()
    @Volatile private var running = true

    @Volatile var onAir = false
        private set

    private val thread = Thread({ loop() }, "arz-broadcaster").apply { isDaemon = true; start() }

    fun enqueue(clip: AudioClip) { pending.add(clip.pcm) }

    // A partly played clip counts as one.
    fun queuedClips(): Int = pending.size + (if (current != null) 1 else 0)

    fun listenerCount(): Int = listeners.size + speechListeners.size + levelListeners.size

    fun busy(): Boolean = onAir || queuedClips() > 0

    @Synchronized
    fun enqueueAll(clips: List<AudioClip>) { clips.forEach { pending.add(it.pcm) } }

    // Capacity 50; loop uses offer, so a full queue drops chunks instead of stalling every
    // listener.
    fun subscribe(speechOnly: Boolean = false): LinkedBlockingQueue<ByteArray> =
        LinkedBlockingQueue<ByteArray>(50).also { if (speechOnly) speechListeners.add(it) else listeners.add(it) }

    // Level 0 maps to speech-only and 100 to the full mix; only levels in between need their own
    // mix.
    fun subscribe(musicLevel: Int): LinkedBlockingQueue<ByteArray> {
        val l = MusicLevel.normalize(musicLevel)
        if (l == 0) return subscribe(speechOnly = true)
        if (l == 100) return subscribe(speechOnly = false)
        return LinkedBlockingQueue<ByteArray>(50).also { levelListeners[it] = l }
    }

    fun unsubscribe(q: LinkedBlockingQueue<ByteArray>) {
        listeners.remove(q); speechListeners.remove(q); levelListeners.remove(q)
    }

    private fun nextChunk(): ByteArray {
        val speech = ByteArray(chunkBytes)
        var filled = 0
        while (filled < chunkBytes) {
            // Ends the fill when nothing is pending, leaving the rest of the chunk zeroed.
            val cur = current ?: pending.poll()?.also { current = it; offset = 0 } ?: break
            // With chunkBytes 3200 and a 5000-byte clip at offset 4000, n is 1000; the clip ends
            // and the next one fills the remaining 2200.
            val n = minOf(chunkBytes - filled, cur.size - offset)
            System.arraycopy(cur, offset, speech, filled, n)
            filled += n; offset += n
            if (offset >= cur.size) current = null
        }
        onAir = filled > 0
        if (onAir) SpeechOnAir.mark()
        lastSpeech = speech; lastFilled = filled
        // A failed pull becomes a zeroed bed, so the tick still goes out mixed.
        val bed = music?.let { runCatching { it.pull(chunkBytes) }.getOrElse { ByteArray(chunkBytes) } }
        lastBed = bed
        if (bed == null) return speech
        return Mix.speechOverMusic(speech, filled, bed, volumePercent())
    }

    private fun loop() {
        var next = System.nanoTime()
        while (running) {
            val chunk = nextChunk()
            for (q in listeners) q.offer(chunk)
            if (speechListeners.isNotEmpty()) {
                val sp = lastSpeech
                for (q in speechListeners) q.offer(sp)
            }
            if (levelListeners.isNotEmpty()) {
                val sp = lastSpeech; val bed = lastBed
                // One mix per distinct level per tick; listeners sharing a level get the same
                // array.
                val made = HashMap<Int, ByteArray>()
                for ((q, l) in levelListeners) {
                    val o = made.getOrPut(l) {
                        if (bed == null) sp
                        else Mix.speechOverMusic(sp, lastFilled, bed, volumePercent() * l / 100, 150)
                    }
                    q.offer(o)
                }
            }
            next += TimeUnit.MILLISECONDS.toNanos(tickMs)
            val sleep = next - System.nanoTime()
            // When behind schedule the deadline resets to now, so missed ticks are skipped rather
            // than sent in a burst. close interrupts the sleep; the loop then sees running false.
            if (sleep > 0) runCatching { TimeUnit.NANOSECONDS.sleep(sleep) } else next = System.nanoTime()
        }
    }

    // Last tick produced by nextChunk(); read by the loop to serve speech and level listeners
    // without re-pulling music (music is consumed once per tick).
    @Volatile private var lastSpeech = ByteArray(0)
    @Volatile private var lastFilled = 0
    @Volatile private var lastBed: ByteArray? = null

    override fun close() { running = false; thread.interrupt(); music?.release() }
}
