/*
 * Builds a spoken announcement for a trading Signal in English, Urdu or Hindi, always ending with
 * that language's disclaimer. announce settles the language first, then tries a pip-result phrase
 * from TradePips for fully priced CLOSE signals. Otherwise it assembles the symbol, action, price,
 * stop loss and targets into a sentence. Numbers go through speak, which sends Urdu and Hindi to
 * SpokenNumber.groups and English to num.
 */
package com.zenvovan.fm.host

import java.math.BigDecimal
import java.math.RoundingMode

object Announcer {
  val languages = listOf("en", "ur", "hi")

  private val names = mapOf(
    "XAUUSD" to mapOf("en" to "Gold", "ur" to "گولڈ", "hi" to "गोल्ड"),
    "BTCUSD" to mapOf("en" to "Bitcoin", "ur" to "بٹ کوائن", "hi" to "बिटकॉइन"),
    "EURUSD" to mapOf("en" to "Euro dollar", "ur" to "یورو ڈالر", "hi" to "यूरो डॉलर"),
  )

  private val disclaimer = mapOf(
    "en" to "This is educational information, not financial advice. Trading involves risk.",
    "ur" to "یہ صرف تعلیمی معلومات ہیں، مالی مشورہ نہیں۔ ٹریڈنگ میں نقصان کا خطرہ ہے۔",
    "hi" to "यह केवल शैक्षिक जानकारी है, वित्तीय सलाह नहीं। ट्रेडिंग में जोखिम है।",
  )

  fun getDisclaimer(): Map<String, String> = disclaimer

  /** Plain digits: whole numbers without decimals, others rounded to at most 5 places. */
  fun num(v: Double): String = if (v == Math.floor(v) && v < 1e12) v.toLong().toString()
    else BigDecimal(v).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

  fun speak(v: Double, lang: String): String =
    if (lang == "ur" || lang == "hi") SpokenNumber.groups(v, lang) else num(v)

  /**
   * Symbols without a name entry are spelled out one character at a time, e.g. "ABC" becomes "A B
   * C".
   */
  fun spokenSymbol(symbol: String, lang: String): String =
    names[symbol]?.get(lang) ?: symbol.toCharArray().joinToString(" ")

  fun announce(s: Signal, lang: String = "en"): String {
    // Unsupported codes fall back to English, so the later disclaimer.getValue calls always find a
    // key.
    val l = if (languages.contains(lang)) lang else "en"

    // A pip phrase is possible only for a CLOSE with side, open price and current price all
    // present. If TradePips returns null, the normal body is built instead.
    val pipLine = if (s.action == "CLOSE" && s.closedSide != null && s.openPrice != null && s.price != null)
      TradePips.phrase(s.symbol, s.closedSide, s.openPrice, s.price, l) else null
    if (pipLine != null) return "$pipLine ${disclaimer.getValue(l)}"

    val sym = spokenSymbol(s.symbol, l)
    val tps = s.tp.map { speak(it, l) }
    val body = when (l) {
      "ur" -> buildString {
        append("سگنل الرٹ۔ $sym، ")
        // Any action other than BUY or SELL is announced as closing the trade, in every language
        // branch.
        append(when (s.action) { "BUY" -> "خریدیں"; "SELL" -> "فروخت کریں"; else -> "ٹریڈ بند کریں" })
        s.price?.let { append("، قیمت ${speak(it, l)}") }
        s.sl?.let { append("، اسٹاپ لاس ${speak(it, l)}") }
        if (tps.isNotEmpty()) append("، ٹارگٹ ${tps.joinToString(" اور ")}")
        append("۔")
      }
      "hi" -> buildString {
        append("सिग्नल अलर्ट। $sym, ")
        append(when (s.action) { "BUY" -> "खरीदें"; "SELL" -> "बेचें"; else -> "ट्रेड बंद करें" })
        s.price?.let { append(", कीमत ${speak(it, l)}") }
        s.sl?.let { append(", स्टॉप लॉस ${speak(it, l)}") }
        if (tps.isNotEmpty()) append(", टारगेट ${tps.joinToString(" और ")}")
        append("।")
      }
      else -> buildString {
        append("Signal alert. $sym, ")
        append(when (s.action) { "BUY" -> "buy"; "SELL" -> "sell"; else -> "close the trade" })
        s.price?.let { append(" at ${num(it)}") }
        s.sl?.let { append(", stop loss ${num(it)}") }
        // The singular word is used only for exactly one target, e.g. [1.1, 1.2] reads "targets
        // 1.1 and 1.2".
        if (tps.isNotEmpty()) append(", ${if (tps.size == 1) "target" else "targets"} ${tps.joinToString(" and ")}")
        append(".")
      }
    }
    return "$body ${disclaimer.getValue(l)}"
  }
}
