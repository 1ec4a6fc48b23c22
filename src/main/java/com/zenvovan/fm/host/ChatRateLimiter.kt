package com.zenvovan.fm.host

import java.util.HashMap
import kotlin.collections.ArrayDeque

/**
 * Per-user chat rate limit: rolling-window cap + burst cap + repeat-dup suppression, keyed by an
 * explicit user key. Pure logic with an injected clock, so the window/burst/dup semantics are
 * testable without a real clock. `@Synchronized` on the one public method — one lock guards both
 * the maps and the compound check-then-record sequence.
 */
class ChatRateLimiter(
    private val clock: () -> Long,
    private val burst: Int = 5,
    private val burstMs: Long = 10_000L,
    private val window: Int = 30,
    private val windowMs: Long = 300_000L,
    private val dupMs: Long = 30_000L,
) {
    private val posts = HashMap<String, ArrayDeque<Long>>()
    private val last = HashMap<String, Pair<String, Long>>()

    /** Null = allowed (recorded). Non-null = the limit tripped: "slow" or "duplicate". */
    @Synchronized
    fun check(user: String, text: String): String? {
        val now = clock()
        val q = posts.getOrPut(user) { ArrayDeque() }
        // Timestamps are appended as posts are allowed, so the oldest sit at the front; one
        // exactly windowMs old is kept.
        while (q.isNotEmpty() && now - q.first() > windowMs) q.removeFirst()
        // With defaults, a sixth post within ten seconds returns "slow".
        if (q.count { now - it <= burstMs } >= burst) return "slow"
        if (q.size >= window) return "slow"
        val li = last[user]
        // Compares against the last allowed post only, ignoring case; rejected posts never update
        // it.
        if (li != null && li.first.equals(text, ignoreCase = true) && now - li.second < dupMs)
            return "duplicate"
        q.addLast(now)
        last[user] = text to now
        return null
    }
}
