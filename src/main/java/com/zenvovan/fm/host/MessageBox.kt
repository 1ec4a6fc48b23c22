package com.zenvovan.fm.host

/**
 * The station's message board for listeners: operator messages, each either a broadcast
 * (no targets) or addressed to passcode ids. De-duplicated by id; the newest 200 are kept.
 */
class MessageBox {
    private val items = LinkedHashMap<String, ListenerMessage>()

    @Synchronized
    fun add(list: List<ListenerMessage>) {
        for (m in list) { items.remove(m.id); items[m.id] = m }
        while (items.size > 200) items.remove(items.keys.first())
    }

    /** Broadcasts plus the messages addressed to passcode [id], newest first. */
    @Synchronized
    fun forPasscode(id: String?): List<ListenerMessage> =
        items.values.filter { it.targets.isEmpty() || (id != null && id in it.targets) }
            .sortedByDescending { it.at }

    /** Every message, whatever its targets, newest first (the window's message strip). */
    @Synchronized
    fun all(): List<ListenerMessage> = items.values.sortedByDescending { it.at }
}
