package com.zenvovan.fm.host

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.text.Charsets

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RadioSignalsApi {
    private val json = Json { ignoreUnknownKeys = true }

    fun latestUrl(base: String, lang: String, since: Long): String {
        val b = base.trimEnd('/')
        val l = lang.ifBlank { "en" }
        // since is added only when it is positive. lang is inserted without encoding.
        return if (since > 0) "$b/v1/signals/latest?lang=$l&since=$since"
        else "$b/v1/signals/latest?lang=$l"
    }

    /** Without a non-blank lang, the URL carries no lang parameter. */
    fun listUrl(base: String, lang: String? = null): String {
        val b = base.trimEnd('/')
        val l = lang?.takeIf { it.isNotBlank() }
        return if (l == null) "$b/v1/signals" else "$b/v1/signals?lang=$l"
    }

    /** Append passcode as the `p` query parameter. */
    fun withPasscode(url: String, passcode: String): String {
        // The passcode is trimmed and form-encoded, so a space becomes "+" and "&" becomes "%26".
        val p = URLEncoder.encode(passcode.trim(), Charsets.UTF_8)
        val sep = if (url.contains('?')) '&' else '?'
        return "$url${sep}p=$p"
    }

    fun parseLatest(body: String): RadioSignal? {
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        val obj = root["signal"] ?: return null
        // An explicit "signal": null means no signal, the same as a missing key.
        if (obj is JsonNull) return null
        // A signal that fails to parse counts as none, as in parseList.
        return runCatching { parseOne(obj.jsonObject) }.getOrNull()
    }

    /** Parses listener messages; entries that fail to parse are skipped. */
    fun parseMessages(body: String): List<ListenerMessage> {
        val arr = runCatching {
            json.parseToJsonElement(body).jsonObject["messages"]?.jsonArray
        }.getOrNull() ?: return emptyList()
        return arr.mapNotNull { el ->
            runCatching {
                val o = el.jsonObject
                // id and text are required, and a missing one throws, which skips the entry. A
                // blank title becomes null.
                ListenerMessage(
                    o["id"]!!.jsonPrimitive.content,
                    o["from"]?.jsonPrimitive?.contentOrNull ?: "",
                    o["title"]?.jsonPrimitive?.contentOrNull?.ifBlank { null },
                    o["text"]!!.jsonPrimitive.content,
                    o["at"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
                )
            }.getOrNull()
        }
    }

    private fun parseOne(o: JsonObject): RadioSignal {
        val tpArr = o["tp"]?.jsonArray
        // Numbers are read from the primitive's content, so quoted strings like "1.2" are accepted
        // too. Non-numeric entries are dropped.
        val tp = tpArr?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: emptyList()
        return RadioSignal(
            id = o["id"]?.jsonPrimitive?.contentOrNull ?: "",
            symbol = o["symbol"]?.jsonPrimitive?.contentOrNull ?: "",
            action = o["action"]?.jsonPrimitive?.contentOrNull ?: "",
            price = doubleField(o, "price"),
            lang = o["lang"]?.jsonPrimitive?.contentOrNull ?: "en",
            text = o["text"]?.jsonPrimitive?.contentOrNull ?: "",
            at = o["at"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            sl = doubleField(o, "sl"),
            tp = tp,
        )
    }

    private fun doubleField(o: JsonObject, k: String): Double? =
        o[k]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()

    /** Parses the signal list; entries that fail to parse are skipped. */
    fun parseList(body: String): List<RadioSignal> {
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return emptyList()
        val arr = root["signals"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { runCatching { parseOne(it.jsonObject) }.getOrNull() }
    }

    private val overlayNames = mapOf(
        "XAUUSD" to "Gold",
        "BTCUSD" to "Bitcoin",
        "BTCUSDT" to "Bitcoin",
        "EURUSD" to "Euro dollar",
    )

    /** Readable pair form of a symbol, e.g. EURUSD -> EUR/USD. */
    fun formatPair(sym: String): String = when {
        sym.contains('/') -> sym
        // This runs before the 6-letter rule. BTCUSDT becomes BTC/USDT, while "USDT" by itself is
        // left as it is.
        sym.endsWith("USDT") && sym.length > 4 -> sym.dropLast(4) + "/USDT"
        // The case is kept as given, so eurusd becomes eur/usd.
        sym.length == 6 && sym.all { it.isLetter() } -> sym.take(3) + "/" + sym.drop(3)
        else -> sym
    }

    /**
     * BigDecimal(Double) keeps the full binary expansion, so rounding to 5 places runs first.
     * 1.234567 gives "1.23457". toPlainString prevents 2000.0 from becoming "2E+3" after zeros are
     * stripped.
     */
    fun formatPrice(v: Double?): String =
        v?.let { BigDecimal(it) }
            ?.setScale(5, RoundingMode.HALF_UP)
            ?.stripTrailingZeros()
            ?.toPlainString()
            ?: "—"

    fun formatTime(epochMs: Long, tz: TimeZone = TimeZone.getDefault()): String {
        // A missing or unparsable "at" is parsed as 0, so it shows as a dash.
        if (epochMs <= 0L) return "—"
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        val sdf = SimpleDateFormat("HH:mm", Locale.US)
        sdf.timeZone = tz
        // Values below 1e12 are treated as epoch seconds.
        val ms = if (epochMs < 1_000_000_000_000L) epochMs * 1000 else epochMs
        return sdf.format(Date(ms))
    }

    /** Known symbols get a friendly name; others fall back to [formatPair]. */
    fun displayName(symbol: String): String {
        // Only the lookup is case-insensitive. The fallback formats the symbol in its original
        // case.
        val key = symbol.uppercase(Locale.ROOT)
        return overlayNames[key] ?: formatPair(symbol)
    }

    /**
     * Any action other than BUY or SELL, including an empty one, reads as "close".
     */
    fun actionWord(action: String): String = when (action.uppercase(Locale.ROOT)) {
        "BUY" -> "buy"
        "SELL" -> "sell"
        else -> "close"
    }

    fun overlayLine(s: RadioSignal): String {
        val name = displayName(s.symbol)
        val word = actionWord(s.action)
        val price = s.price
        return if (price != null) "$name, $word at ${formatPrice(price)}" else "$name, $word"
    }

    /** UI: show overlay when a flash signal exists. */
    fun overlayVisible(flash: RadioSignal?): Boolean = flash != null

    const val FLASH_MS = 8_000L

    /** Overlay is cleared once the elapsed time reaches the duration, or when elapsed is negative. */
    fun overlayCleared(elapsedMs: Long, durationMs: Long = FLASH_MS): Boolean =
        elapsedMs >= durationMs || elapsedMs < 0

    /** Ads box is shown when there are ads or a signal is flashing. */
    fun showAdsBox(hasAds: Boolean, flash: RadioSignal?): Boolean =
        hasAds || flash != null
}
