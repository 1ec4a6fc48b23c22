package com.zenvovan.fm.host

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * In-memory + (optionally) on-disk map of open trade entries, so a `close`
 * frame that lacks `openPrice` / `side` can be filled in from the
 * remembered open.
 *
 * Keyed primarily by provider ticket when present (handles the same symbol
 * traded in the same direction more than once); a symbol-only fallback key
 * supports rows where the provider omitted `ticket` on either side.
 * Oldest-inserted entries are evicted on insert so the map can't grow
 * without bound.
 *
 * Persisted to disk so the `openPrice`/`side`/ticket of trades that opened
 * before a restart are still known when they close after it.
 *
 * File format (JSON, schema-versioned):
 * ```json
 * { "version": 1,
 *   "byTicket": { "ticket-1": {"symbol":"EUR/USD","side":"BUY","open":1.16394,"at":99}, … },
 *   "bySymbol": { "EUR/USD": {…}, … } }
 * ```
 * Written atomically: stage in `<name>.tmp`, then `Files.move(..., ATOMIC_MOVE)`,
 * falling back to copying the staged file over the live one. A corrupt file is
 * treated as empty (cold start). The persistence path is best-effort; an I/O
 * error (read OR write) never throws into a caller.
 */
class TradeOpenBook(
    /** On-disk store; `null` → in-memory only (no persistence). */
    private val file: File? = null,
) {
    /** ticketId → open entry. Insertion order; the oldest entry is evicted first. */
    private val byTicket = LinkedHashMap<String, OpenTrade>()

    /** symbol → most-recent open entry (fallback for opens missing a ticket). */
    private val bySymbol = LinkedHashMap<String, OpenTrade>()

    init {
        if (file != null) load()
    }

    /**
     * Remember an OPEN. Zero/negative [open] is treated as malformed and
     * skipped (nothing cached or persisted). Only `BUY`/`SELL` are accepted
     * as sides — anything else is skipped.
     */
    @Synchronized
    fun remember(
        symbol: String,
        side: String,
        open: Double,
        ticket: String? = null,
        /** Open time (epoch ms). */
        at: Long = System.currentTimeMillis(),
    ) {
        if (open <= 0.0 || (side != "BUY" && side != "SELL")) return
        val t = OpenTrade(symbol, side, open, ticket, at)
        if (!ticket.isNullOrBlank()) {
            // Removing first moves a re-remembered ticket to the end of insertion order; a plain
            // put on an existing key keeps its old slot, so it would be evicted too early.
            byTicket.remove(ticket)
            byTicket[ticket] = t
            // `keys.first()` is the oldest insertion. Each map is capped at MAX on its own.
            while (byTicket.size > MAX) byTicket.remove(byTicket.keys.first())
        }
        bySymbol.remove(symbol)
        bySymbol[symbol] = t
        while (bySymbol.size > MAX) bySymbol.remove(bySymbol.keys.first())
        save()
    }

    /**
     * Look up the OPEN entry for [symbol] / [ticket] (ticket wins, falls
     * back to symbol). `null` means *no memory* — distinct from an entry
     * with an unknown side (the side check still gates: only `BUY`/`SELL`
     * is stored by [remember]).
     */
    @Synchronized
    fun lookup(symbol: String, ticket: String? = null): OpenTrade? {
        // A blank ticket counts as no ticket.
        if (!ticket.isNullOrBlank()) byTicket[ticket]?.let { return it }
        return bySymbol[symbol]
    }

    /** Forget the entry for [symbol] / [ticket] once it's been closed. */
    @Synchronized
    fun forget(symbol: String, ticket: String? = null) {
        if (!ticket.isNullOrBlank()) byTicket.remove(ticket)
        val cur = bySymbol[symbol]
        // Only drop or replace the symbol entry when it belongs to the closed ticket, or when
        // either side has no ticket. Closing ticket A must not erase the symbol entry of a
        // still-open ticket B.
        if (cur != null && (ticket.isNullOrBlank() || cur.ticket.isNullOrBlank() || cur.ticket == ticket)) {
            // Fall back to the newest remaining ticketed open of this symbol, by `at`. Entries
            // loaded without `at` count as 0, so any timed entry beats them.
            val replacement = byTicket.values
                .filter { it.symbol == symbol }
                .maxByOrNull { it.at }
            if (replacement != null) bySymbol[symbol] = replacement else bySymbol.remove(symbol)
        }
        save()
    }

    /**
     * Enrich [s] with the remembered open context: an OPEN is remembered
     * with its `(symbol, side, price)` + `ticket` for later closes; a CLOSE
     * is filled from what the open remembered (its own values win) and the
     * open is then forgotten. Other kinds pass through unchanged.
     * Write-through: every remember/forget persists to disk.
     */
    @Synchronized
    fun enrich(s: Signal): Signal {
        // One derived ticket is used for remember, lookup and forget alike, so all three hit the
        // same key.
        val ticket = TradeTickets.from(s.id, s.ticket)
        when {
            (s.action == "BUY" || s.action == "SELL") && s.price != null -> {
                remember(s.symbol, s.action, s.price, ticket, s.receivedAt)
                // Copy only when the derived ticket differs from the frame's own.
                return if (s.ticket == ticket) s else s.copy(ticket = ticket)
            }
            s.action == "CLOSE" -> {
                val prev = lookup(s.symbol, ticket)
                val side = s.closedSide ?: prev?.side
                val open = s.openPrice ?: prev?.open
                // With nothing to fill in, the open is not forgotten, so a later close can still
                // use it.
                return if (side == null && open == null) s
                else {
                    forget(s.symbol, ticket)
                    // The frame's own ticket wins; the derived one only fills a missing ticket.
                    s.copy(closedSide = side, openPrice = open, ticket = s.ticket ?: ticket)
                }
            }
            else -> return s
        }
    }

    /** Current `(byTicket, bySymbol)` sizes. */
    @Synchronized
    fun size(): Pair<Int, Int> = byTicket.size to bySymbol.size

    // ── persistence ────────────────────────────────────────────────────────

    private fun load() {
        val f = file ?: return
        if (!f.isFile) return
        try {
            val root = Json.parseToJsonElement(f.readText()).jsonObject
            // Entries without a ticket can't be keyed here and are dropped. Load does not trim to
            // MAX; the next `remember` does.
            readMap(root, "byTicket").forEach { t -> t.ticket?.let { byTicket[it] = t } }
            // Keyed by the stored symbol, not the JSON key.
            readMap(root, "bySymbol").forEach { t -> bySymbol[t.symbol] = t }
        } catch (_: Throwable) {
            /* corrupt/unreadable store → cold start */
        }
    }

    private fun save() {
        val f = file ?: return
        var staged = false
        try {
            f.parentFile?.mkdirs()
            val root = buildJsonObject {
                put("version", 1)
                put("byTicket", writeMap(byTicket.values) { it.ticket })
                put("bySymbol", writeMap(bySymbol.values) { it.symbol })
            }.toString()
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(root); staged = true
            // ATOMIC_MOVE throws where the file system can't do it. The catch then copies the
            // staged file over the live one. If the staged write itself failed, nothing is copied
            // and the change lives in memory only.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Throwable) {
            if (staged) try {
                val tmp = File(f.parentFile, f.name + ".tmp")
                tmp.copyTo(f, overwrite = true)
            } catch (_: Throwable) { /* last resort: in-memory only this run */ }
        }
    }

    private fun readMap(root: JsonObject, key: String): List<OpenTrade> {
        val obj = root[key] as? JsonObject ?: return emptyList()
        return obj.values.mapNotNull { el ->
            val x = el as? JsonObject ?: return@mapNotNull null
            val symbol = x["symbol"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val side = x["side"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val open = x["open"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
            // Same gate as `remember`, so a hand-edited or corrupt row can't bring in a bad side
            // or price.
            if (open <= 0.0 || (side != "BUY" && side != "SELL")) return@mapNotNull null
            OpenTrade(
                symbol = symbol,
                side = side,
                open = open,
                ticket = x["ticket"]?.jsonPrimitive?.contentOrNull,
                at = x["at"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            )
        }
    }

    private fun writeMap(items: Collection<OpenTrade>, keyOf: (OpenTrade) -> String?): JsonObject = buildJsonObject {
        items.forEach { t ->
            val k = keyOf(t) ?: return@forEach
            put(
                k,
                buildJsonObject {
                    put("symbol", t.symbol)
                    put("side", t.side)
                    put("open", t.open)
                    t.ticket?.let { put("ticket", it) }
                    // 0 means "unknown" and is left out; `readMap` turns a missing `at` back into
                    // 0.
                    if (t.at != 0L) put("at", t.at)
                },
            )
        }
    }

    companion object {
        const val MAX = 200

        fun memory(): TradeOpenBook = TradeOpenBook()

        /** `trade-opens.json` in the directory of [configFile]. */
        fun fileBeside(configFile: File?): File? =
            configFile?.absoluteFile?.parentFile?.let { File(it, FILE_NAME) }

        /** Platform-default path ([StationConfig.defaultFile] parent). */
        fun defaultFile(): File = File(StationConfig.defaultFile().absoluteFile.parentFile, FILE_NAME)

        /** A persistent openbook beside [configFile], or an in-memory one if there is no such path. */
        fun of(configFile: File?): TradeOpenBook =
            fileBeside(configFile)?.let { TradeOpenBook(it) } ?: memory()

        const val FILE_NAME = "trade-opens.json"
    }
}
