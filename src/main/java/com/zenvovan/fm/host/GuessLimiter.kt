package com.zenvovan.fm.host

import java.util.concurrent.ConcurrentHashMap

/**
 * Blocks a client after [maxFails] wrong passcodes or admin keys within [windowMs];
 * the block lasts [blockMs]. Keyed by client address.
 */
class GuessLimiter(
    private val maxFails: Int = 10,
    private val windowMs: Long = 60_000,
    private val blockMs: Long = 5 * 60_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private class Entry(var since: Long, var fails: Int = 0, var blockedUntil: Long = 0)

    private val entries = ConcurrentHashMap<String, Entry>()

    fun blocked(key: String): Boolean = (entries[key]?.blockedUntil ?: 0L) > clock()

    fun fail(key: String) {
        val now = clock()
        val e = entries.computeIfAbsent(key) { Entry(now) }
        synchronized(e) {
            if (now - e.since > windowMs) { e.since = now; e.fails = 0 }
            if (++e.fails >= maxFails) { e.blockedUntil = now + blockMs; e.since = now; e.fails = 0 }
        }
    }
}
