package com.zenvovan.fm.host

import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The listener-message strip of the Host window: which messages are shown, and
 * the persisted ids of dismissed ones ([HostMessages.ClosedStore]).
 */
internal object HostMessages {

    /** Cap on simultaneously-visible messages. */
    const val MAX_SHOWN = 3

    /** Maximum strip size. */
    val MAX_STRIP = 156.dp

    /** The first [MAX_SHOWN] messages of [all] whose ids are not in [closed]. */
    fun visible(all: List<ListenerMessage>, closed: Set<String>): List<ListenerMessage> =
        all.filter { it.id !in closed }.take(MAX_SHOWN)

    /**
     * Persists the set of dismissed message ids beside the config. [save] keeps only
     * the last 200 ids; IO errors are ignored.
     */
    class ClosedStore(private val file: File = File(StationConfig.defaultFile().parentFile, "messages-closed.txt")) {
        // A missing or unreadable file yields no ids, so every message shows again.
        fun load(): Set<String> = runCatching {
            // Blank lines and surrounding spaces are ignored, and repeated ids collapse into one.
            file.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }.getOrElse { emptySet() }

        fun save(ids: Set<String>) {
            runCatching {
                file.parentFile?.mkdirs()
                // One id per line. takeLast keeps the set's last 200 in its iteration order, which
                // is insertion order only for ordered sets.
                file.writeText(ids.toList().takeLast(200).joinToString("\n"))
            }
        }
    }
}
