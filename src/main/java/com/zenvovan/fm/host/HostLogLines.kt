package com.zenvovan.fm.host

/** Bounded, newest-first activity log (testable without Compose snapshot lists). */
internal object HostLogLines {
    const val MAX = 400

    /** Insert [message] at the newest-first head and trim to [MAX]. */
    fun append(logs: MutableList<String>, message: String) {
        // Index 0 is the newest entry; inserting there shifts at most MAX items.
        logs.add(0, message)
        // Drops the oldest from the tail. The loop also trims a list that arrived already over
        // MAX.
        while (logs.size > MAX) logs.removeAt(logs.lastIndex)
    }

    /** Newest-first copy of [logs], truncated to [limit]. */
    fun view(logs: List<String>, limit: Int): List<String> =
        logs.toList().take(limit)

    /** Schedule appending [message] through [onUi], the caller's UI-thread poster. */
    fun postAppend(logs: MutableList<String>, message: String, onUi: (() -> Unit) -> Unit) {
        // The list is changed only inside the posted block, on whatever thread onUi runs it.
        onUi { append(logs, message) }
    }
}
