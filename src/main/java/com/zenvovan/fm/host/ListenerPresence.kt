package com.zenvovan.fm.host

import java.util.concurrent.ConcurrentHashMap

/**
 * Who is listening: when each passcode was last presented on a listener path. Passcodes are
 * matched to the station's records the way [HostSidePasscodes] checks them.
 */
class ListenerPresence {
    /** One listener seen within the window. */
    data class Online(val id: String, val label: String, val at: Long)

    // Normalized passcode → last seen (ms).
    private val lastSeen = ConcurrentHashMap<String, Long>()

    fun seen(p: String?) {
        if (p.isNullOrBlank()) return
        lastSeen[PasscodeFormat.normalize(p)] = System.currentTimeMillis()
    }

    /** The record [p] belongs to, or null. */
    fun passcodeOf(p: String?, list: List<HostPasscode>): HostPasscode? {
        if (p.isNullOrBlank()) return null
        return match(PasscodeFormat.normalize(p), list)
    }

    /** Records whose passcode was seen in the last [windowMs], newest first. */
    fun online(list: List<HostPasscode>, windowMs: Long): List<Online> {
        val since = System.currentTimeMillis() - windowMs
        return lastSeen.entries.filter { it.value >= since }
            .mapNotNull { (n, at) -> match(n, list)?.let { Online(it.id, it.label, at) } }
            .groupBy { it.id }.map { (_, seen) -> seen.maxBy { it.at } }
            .sortedByDescending { it.at }
    }

    /** Every registered passcode as (id, label). */
    fun roster(list: List<HostPasscode>): List<Pair<String, String>> = list.map { it.id to it.label }

    private fun match(normalized: String, list: List<HostPasscode>): HostPasscode? =
        list.firstOrNull { runCatching { PasscodeCrypto.hash(normalized, it.salt) == it.hash }.getOrDefault(false) }
}
