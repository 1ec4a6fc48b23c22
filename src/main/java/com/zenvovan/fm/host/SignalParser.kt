/*
 * Turns a JSON object body into a Signal, accepting several alternative key names per field and
 * normalizing symbol, action and side. Malformed JSON or a missing or unknown symbol or action
 * raises SignalParseException, while optional numbers that are absent or unparsable become null.
 * When no id is supplied, one is built from source, symbol, action, price and timestamp.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SignalParser {

  private val json = Json { ignoreUnknownKeys = true }

  private val SYMBOL = Regex("^[A-Z0-9._/!-]{2,20}$")

  fun parse(body: String, now: Long = System.currentTimeMillis()): Signal {
    val o = try {
      json.parseToJsonElement(body).jsonObject
    } catch (e: Exception) { throw SignalParseException("invalid JSON") }

    // Returns the trimmed value of the first listed key that holds a non-blank primitive.
    fun s(vararg k: String): String? = k.firstNotNullOfOrNull {
      o[it]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { v -> v.isNotEmpty() }
    }
    fun d(vararg k: String): Double? = k.firstNotNullOfOrNull {
      (o[it] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
    }

    val symRaw = s("symbol", "ticker") ?: throw SignalParseException("missing symbol")
    val symbol = symRaw.uppercase().substringAfter(':')          // "OANDA:XAUUSD" → "XAUUSD"
    if (!SYMBOL.matches(symbol)) throw SignalParseException("bad symbol")

    val actionRaw = s("action", "side", "order_action") ?: throw SignalParseException("missing action")
    val action = when (actionRaw.lowercase()) {
      "buy", "long" -> "BUY"
      "sell", "short" -> "SELL"
      "close", "exit", "flat" -> "CLOSE"
      else -> throw SignalParseException("bad action")
    }

    // tp may be an array, one value, or separate tp1 to tp3 keys; unparsable items are dropped and
    // at most three are kept.
    val tps = when (val t = o["tp"]) {
      is JsonArray -> t.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() }
      is JsonPrimitive -> listOfNotNull(t.contentOrNull?.toDoubleOrNull())
      else -> listOfNotNull(d("tp1"), d("tp2"), d("tp3"))
    }.take(3)

    // Without an explicit source, the presence of the ticker key selects tradingview.
    val source = s("source")?.lowercase() ?: if (o.containsKey("ticker")) "tradingview" else "other"
    val price = d("price", "close")
    val openPrice = d("openPrice", "open_price", "open", "entry")
    val closedSide = when (s("side", "closedSide", "closed_side", "position")?.lowercase()) {
      "buy", "long" -> "BUY"; "sell", "short" -> "SELL"; else -> null
    }
    // For example, with no id, source other, XAUUSD BUY at 2385.4 and no ts, the id is
    // "other-XAUUSD-BUY-2385.4-" followed by now; a missing price appears as "null".
    val id = s("id") ?: "$source-$symbol-$action-$price-${s("ts", "time") ?: now}"
    val ticket = TradeTickets.from(id, s("ticket", "order", "orderTicket", "order_id"))

    return Signal(
      id = id.take(80), source = source, symbol = symbol, action = action,
      price = price, sl = d("sl"), tp = tps,
      timeframe = s("timeframe", "interval"),
      comment = s("comment")?.take(120),
      receivedAt = now,
      openPrice = openPrice,
      closedSide = closedSide,
      ticket = ticket,
    )
  }
}
