package com.zenvovan.fm.host

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One playback engine, one live stream. Each subscriber gets its own small queue;
 * the single render thread produces a chunk and copies it to every live queue. Queues are small (~800 ms) so a
 * slow client is dropped/refilled rather than growing lag. Starts on first subscriber, idles to silence when the
 * last one leaves.
 */
class MusicBus(
    private val player: MusicPlayer,
    private val chunkBytes: Int = 4410.let { it - it % 2 }, // rounded down to an even byte count
) : Closeable {
    // Copy-on-write lets the render loop iterate subscribers while subscribe and close add or
    // remove queues without locking.
    private val subs = CopyOnWriteArrayList<LinkedBlockingQueue<ByteArray>>()
    private val wake = Object()
    @Volatile private var running = true
    private var thread: Thread? = null

    /** A fresh subscription. Start (or ensure) the render loop exists. */
    @Synchronized
    fun subscribe(): MusicSubscription {
        val q = LinkedBlockingQueue<ByteArray>(8) // ~800 ms at 100 ms chunks
        subs.add(q)
        if (thread == null || !thread!!.isAlive) {
            thread = Thread({ loop() }, "arz-music").apply { isDaemon = true; start() }
        }
        synchronized(wake) { wake.notifyAll() }   // wake the idle loop so it sees the new subscriber
        return MusicSubscription(pull = { wantBytes ->
            val chunk = q.poll()
            when {
                // poll never blocks, so a reader always gets a full-size frame at once.
                chunk == null || chunk.isEmpty() -> ByteArray(wantBytes)           // nothing yet -> silence frame
                chunk.size == wantBytes -> chunk
                else -> ByteArray(wantBytes).also { chunk.copyInto(it, 0, 0, minOf(chunk.size, wantBytes)) }
            }
        }, release = {
            subs.remove(q)
            synchronized(wake) { wake.notifyAll() }
        })
    }

    private fun loop() {
        var next = System.nanoTime()
        while (running) {
            if (subs.isEmpty()) {
                // Idle: block (no render) until a subscriber arrives or the bus closes.
                synchronized(wake) { if (subs.isEmpty() && running) wake.wait(500) }
                // Reset the pacing baseline after idling so the loop does not burst-render to make
                // up the idle time.
                next = System.nanoTime()
                continue
            }
            val chunk = try { player.render(chunkBytes) }
                        catch (_: InterruptedException) { return }          // close() interrupted -> stop cleanly
            catch (_: Exception) { ByteArray(chunkBytes) }      // defensive: pacing below stays ~real-time
            // close() may land during render; deliver nothing once it has.
            if (!running) break
            for (q in subs) {
                // Each queue gets its own copy, because a reader may return a chunk as-is and must
                // not share its buffer.
                val c = chunk.copyOf()
                // A full queue drops its oldest chunk, so a slow reader hears recent audio and lag
                // stays bounded.
                if (!q.offer(c)) { q.poll(); q.offer(c) }        // slow client: drop a stale chunk
            }
            // Pace to ~real-time (100 ms/chunk); tolerate brief falling behind.
            next += TimeUnit.MILLISECONDS.toNanos(100)
            // When behind schedule, restart timing from now instead of rendering back-to-back
            // chunks to catch up.
            val sleep = next - System.nanoTime()
            if (sleep > 0) {
                try { TimeUnit.NANOSECONDS.sleep(sleep) }
                catch (_: InterruptedException) { break }             // close() -> stop cleanly
            } else next = System.nanoTime()
        }
    }

    // The flag plus notify ends an idle wait and interrupt ends a sleep; join is bounded so close
    // cannot hang.
    override fun close() { running = false; synchronized(wake) { wake.notifyAll() }; thread?.interrupt(); thread?.join(2_000) }
}
