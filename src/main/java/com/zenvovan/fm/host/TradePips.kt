package com.zenvovan.fm.host

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Summarize a closed trade in its instrument's own convention: pips of
 * 0.1 for gold, 0.01 for silver and JPY pairs, 0.0001 for everything
 * else, and whole dollars for crypto.
 */
object TradePips {
    data class Unit(val size: Double, val name: String)

    /** The point size and spoken unit for a symbol. Crypto thinks in whole dollars. */
    fun unit(symbol: String): Unit {
        /**
         * Dropping everything but letters and digits lets "XAU/USD", "xau_usd" and "XAUUSD" hit
         * the same checks.
         */
        val s = symbol.uppercase().replace(Regex("[^A-Z0-9]"), "")
        /**
         * The first matching branch wins, so "BTCJPY" counts in dollars, not JPY pips.
         */
        return when {
            "XAU" in s || s.startsWith("GOLD") || "GOLD" in s -> Unit(0.1, "pips")
            "XAG" in s || "SILVER" in s -> Unit(0.01, "pips")
            "BTC" in s || s.startsWith("XBT") || "ETH" in s -> Unit(1.0, "dollars")
            s.endsWith("JPY") || "JPY" in s -> Unit(0.01, "pips")
            else -> Unit(0.0001, "pips")
        }
    }

    /** Signed pip count from open to close, or null when a price is not positive. */
    fun count(symbol: String, side: String, open: Double, close: Double): Int? {
        if (open <= 0.0 || close <= 0.0) return null
        // Any side other than exactly "SELL" is priced as a buy, so "sell" in lower case counts as
        // a buy.
        val move = if (side == "SELL") open - close else close - open
        val u = unit(symbol)
        if (u.size <= 0.0) return null
        // Rounding rather than truncating keeps float error from losing a pip, e.g. EURUSD buy
        // 1.1000 to 1.1025 gives 0.0025 / 0.0001 = 25.
        return (move / u.size).roundToInt()
    }

    /**
     * One spoken sentence naming the trade's result: its direction and
     * what it closed with, in the instrument's own terms. Says breakeven
     * when the count rounds to zero.
     */
    fun phrase(symbol: String, side: String, open: Double, close: Double, lang: String): String? {
        val n = count(symbol, side, open, close) ?: return null
        val u = unit(symbol)
        // Unknown languages get the English sentence.
        val l = if (lang in Announcer.languages) lang else "en"
        val sym = Announcer.spokenSymbol(symbol, l)
        val buy = side != "SELL"
        // Zero also covers moves under half a point, e.g. 0.00004 on EURUSD.
        if (n == 0) {
            return when (l) {
                "ur" -> if (buy) "$sym \u06a9\u06cc \u062e\u0631\u06cc\u062f \u0628\u0631\u0627\u0628\u0631 \u067e\u0631 \u0628\u0646\u062f \u06c1\u0648\u0626\u06cc\u06d4" else "$sym \u06a9\u06cc \u0641\u0631\u0648\u062e\u062a \u0628\u0631\u0627\u0628\u0631 \u067e\u0631 \u0628\u0646\u062f \u06c1\u0648\u0626\u06cc\u06d4"
                "hi" -> if (buy) "$sym \u0915\u0940 \u0916\u0930\u0940\u0926 \u092c\u094d\u0930\u0947\u0915\u0908\u0935\u0928 \u092a\u0930 \u092c\u0902\u0926 \u0939\u0941\u0908\u0964" else "$sym \u0915\u0940 \u092c\u093f\u0915\u094d\u0930\u0940 \u092c\u094d\u0930\u0947\u0915\u0908\u0935\u0928 \u092a\u0930 \u092c\u0902\u0926 \u0939\u0941\u0908\u0964"
                else -> "$sym ${if (buy) "buy" else "sell"} closed at breakeven."
            }
        }
        // The sign is spoken as profit or loss, so only the size is read out.
        val magnitude = abs(n)
        val profit = n > 0
        return when (l) {
            "ur" -> {
                val side = if (buy) "\u062e\u0631\u06cc\u062f" else "\u0641\u0631\u0648\u062e\u062a"
                val unit = if (u.name == "dollars") "\u0688\u0627\u0644\u0631" else "\u067e\u067e\u0633"
                val outcome = if (profit) "\u0645\u0646\u0627\u0641\u0639" else "\u0646\u0642\u0635\u0627\u0646"
                "$sym \u06a9\u06cc $side \u0628\u0646\u062f \u06c1\u0648\u0626\u06cc\u060c $magnitude $unit $outcome \u06a9\u06d2 \u0633\u0627\u062a\u06be\u06d4"
            }
            "hi" -> {
                val side = if (buy) "\u0916\u0930\u0940\u0926" else "\u092c\u093f\u0915\u094d\u0930\u0940"
                val unit = if (u.name == "dollars") "\u0921\u0949\u0932\u0930" else "\u092a\u093f\u092a\u094d\u0938"
                val outcome = if (profit) "\u0932\u093e\u092d" else "\u0928\u0941\u0915\u0938\u093e\u0928"
                "$sym \u0915\u0940 $side $magnitude $unit $outcome \u0915\u0947 \u0938\u093e\u0925 \u092c\u0902\u0926 \u0939\u0941\u0908\u0964"
            }
            else -> {
                // English alone picks the singular, for exactly 1.
                val unit = if (u.name == "dollars") { if (magnitude == 1) "dollar" else "dollars" } else { if (magnitude == 1) "pip" else "pips" }
                val outcome = if (profit) "profit" else "loss"
                "$sym ${if (buy) "buy" else "sell"} closed with $magnitude $unit $outcome."
            }
        }
    }
}
