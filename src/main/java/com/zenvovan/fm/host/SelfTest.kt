/*
 * Builds a fixed sample signal and announces it with a test prefix for the language, English by
 * default.
 */
package com.zenvovan.fm.host

fun Announcer.testSignal(): Signal =
  Signal("test-sample", "test", "XAUUSD", "BUY", 2385.4)


fun Announcer.testAnnounce(lang: String = "en"): String {
  val prefix = when (lang) {
    "ur" -> "ٹیسٹ۔"
    "hi" -> "परीक्षण।"
    else -> "Test."
  }
  return "$prefix ${announce(testSignal(), lang)}"
}
