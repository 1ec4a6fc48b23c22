package com.zenvovan.fm.host

import java.io.Closeable

/**
 * Plays the store's tracks, reading from sources opened by [opener].
 *
 *  - a cooldown guarantees an eventually-empty or failing playlist can never
 *    spin in a tight open/fail loop;
 *  - [skip] unblocks a reader parked in a read by closing its source from
 *    another thread, so a stalled source can't hold the stream up.
 */
class MusicPlayer(
    val store: MusicStore,
    private val opener: TrackOpener,
    private val cooldownMs: Long = 2000L,
) : Closeable {

    @Volatile var error: String? = null
        private set

    @Volatile private var closed = false

    /**
     * Set when the user skips. It forces the *current* source to die so
     * playback moves on at once.
     */
    @Volatile private var restart = false

    /** What we are open against, so a mutated list is noticed. */
    @Volatile private var currentId: String? = null

    private val gate = Any()
    private var source: TrackSource? = null
    private var cooldownUntil = 0L

    /** Called with a human status line. */
    var onEvent: (String) -> Unit = {}

    init {
        // The store nudges us here when the list changes. Unblock a reader
        // parked in a read now, so a removed track stops playing instead of
        // running to its natural end.
        store.onChanged = {
            if (!closed) {
                val now = store.snapshot().getOrNull(store.index)?.id
                // A null currentId means nothing is open, so there is no reader to wake.
                if (currentId != null && now != currentId) unblock()
            }
        }
    }

    /**
     * Advance to the next track and stop the current one mid-read. Safe from
     * any thread: flipping a flag and closing a source need no lock the
     * blocked reader holds.
     */
    fun skip() {
        if (closed || store.snapshot().isEmpty()) return
        restart = true
        // With one track there is nothing to advance to; the restart flag still reopens that same
        // track from the start.
        if (store.snapshot().size > 1) store.advance()
        unblock()
    }

    /** Close the current source so a reader blocked on it wakes up. */
    private fun unblock() {
        // Only the field read is locked; close() runs outside gate, so a slow close never blocks
        // closeSource() on the reader thread.
        try { synchronized(gate) { source }?.close() } catch (_: Throwable) {}
    }

    /**
     * One tick of audio. Bounded: at most 64 steps, then we give the tick
     * back to the caller. No sleeping, no busy loop against a dead feed.
     */
    fun render(len: Int): ByteArray {
        val out = ByteArray(len)
        if (closed) return out
        if (restart) {
            restart = false
            closeSource()
        }
        if (!store.playing) return out

        var filled = 0
        var guard = 0
        // Caps each call at 64 iterations; e.g. 64 tracks ending at once still return control to
        // the caller.
        while (filled < len && guard++ < 64) {
            if (closed) break
            if (restart) {
                restart = false
                closeSource()
                continue
            }
            // A removed or reordered track must stop *now*, even on endless audio.
            if (source != null && store.snapshot().getOrNull(store.index)?.id != currentId) {
                closeSource()
                continue
            }
            val src = source ?: run {
                // Cooldown and empty list return; a dead track retries next tick.
                openNext() ?: return out
            }
            val n = try {
                src.read(out, filled, len - filled)
            } catch (e: Exception) {
                // The throw came from our own close() or a skip, so the remaining bytes stay
                // silent for this tick.
                if (closed || restart) {
                    restart = false
                    closeSource()
                    return out
                }
                // The source died while its own track was still playing —
                // a genuine stream error. But if the track changed meanwhile
                // (a mutation), this is one we closed; treat as a skip.
                if (currentId != null && store.snapshot().getOrNull(store.index)?.id == currentId) {
                    fail(e)
                } else {
                    closeSource()
                }
                continue
            }
            when {
                n < 0 -> {
                    // Natural end: close and move on to the next track.
                    closeSource()
                    if (store.snapshot().isNotEmpty()) store.advance()
                }
                // No data yet; the unfilled tail of out stays zero, which is silence.
                n == 0 -> break
                else -> filled += n
            }
        }
        return out
    }

    private fun openNext(): TrackSource? {
        val now = System.currentTimeMillis()
        if (now < cooldownUntil) return null
        val total = store.snapshot().size
        if (total == 0) return null
        var tries = 0
        // Bounded by the size seen on entry, so each track is tried at most once per call before
        // the cooldown starts.
        while (tries < total && !closed) {
            tries++
            val list = store.snapshot()
            if (list.isEmpty()) return null
            // The list may have shrunk since advance(); lastIndex is at least 0 because the empty
            // case returned above.
            val t = list.getOrNull(store.index.coerceIn(0, list.lastIndex)) ?: return null
            try {
                val s = opener.open(t.url)
                synchronized(gate) { source = s }
                currentId = t.id
                error = null
                onEvent("playing #${store.index + 1} of ${list.size}")
                return s
            } catch (e: Exception) {
                // A failure after close() is us stopping on the way out,
                // not a real skip.
                if (closed) return null
                note(e)
                // A single track cannot advance, so stop retrying and fall through to the
                // cooldown.
                if (list.size > 1) store.advance() else break
            }
        }
        // With the default 2000 ms, no open is attempted for two seconds.
        cooldownUntil = System.currentTimeMillis() + cooldownMs
        return null
    }

    /** A genuine track failure: skip it, or schedule a retry after the cooldown. */
    private fun fail(e: Exception) {
        note(e)
        closeSource()
        if (store.snapshot().size > 1) store.advance()
        else cooldownUntil = System.currentTimeMillis() + cooldownMs
    }

    private fun note(e: Exception) {
        val msg = "Skipped #${store.index + 1}: ${MusicUrls.publicError(e)}"
        error = msg
        onEvent(msg)
    }

    private fun closeSource() {
        // Swap under the lock and close outside it, so a concurrent unblock() and this call never
        // both own the same source reference.
        val s = synchronized(gate) { val c = source; source = null; c }
        currentId = null
        try { s?.close() } catch (_: Throwable) {}
    }

    override fun close() {
        // Set first so an open() failing during teardown returns null instead of being reported.
        closed = true
        // Drop the callback so the store stops reaching for us during teardown.
        store.onChanged = {}
        // Cancel the opener so a blocked open()/read() returns, then drop
        // the live source.
        opener.cancel()
        closeSource()
    }
}
