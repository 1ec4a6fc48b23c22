package com.zenvovan.fm.host

/**
 * Prices for the Urdu and Hindi announcers: the whole part as one number, then the language's
 * word for the decimal point, then the decimals digit by digit, so every voice reads them the
 * same way (e.g. 1.08523 in Hindi: "1 दशमलव 0 8 5 2 3").
 */
object SpokenNumber {
    private val point = mapOf("ur" to "اعشاریہ", "hi" to "दशमलव")

    /** [v] in spoken groups for [lang]; languages without a point word get [Announcer.num]. */
    fun groups(v: Double, lang: String): String {
        val plain = Announcer.num(v)
        val word = point[lang] ?: return plain
        val whole = plain.substringBefore('.')
        val decimals = plain.substringAfter('.', "")
        return if (decimals.isEmpty()) whole else "$whole $word ${decimals.toList().joinToString(" ")}"
    }
}
