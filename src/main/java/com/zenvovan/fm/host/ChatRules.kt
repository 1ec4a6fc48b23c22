package com.zenvovan.fm.host

object ChatRules {
    const val MAX_LEN = 500
    const val MAX_NAME = 24
    const val TO_HOST = "host"
    const val ROLE_LISTENER = "listener"
    const val ROLE_HOST = "host"
    const val FOREVER = Long.MAX_VALUE

    // Control characters (except newline), zero-width and bidi override characters
    private val control = Regex("[\\u0000-\\u0009\\u000B-\\u001F\\u007F\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069]")
    // Display names containing any of these fall back to the default name
    private val reserved = listOf("admin", "host", "moderator", "station", "sky tune", "skytune", "reseller", "support", "official")
    /**
     * A bare domain needs a label of at least two characters and a listed ending, so "ab.com"
     * matches but "a.com" does not.
     */
    private val link = Regex("(?i)(https?://|www\\.|\\b[a-z0-9-]{2,}\\.(com|net|org|io|xyz|ru|ly|me|link|info|biz|co|pk|in|app|site|online|top|click|gg|tk)(\\b|/))")
    private val bad = listOf(
        "fuck", "shit", "bitch", "bastard", "asshole", "dick", "pussy", "slut", "whore",
        "chutiya", "chutia", "madarchod", "behenchod", "bhenchod", "bhosdi", "gandu", "harami",
        "kutta", "kutti", "randi", "kanjar", "lanat",
    )
    // Matches any word starting with one of the bad words
    private val badRx = Regex("(?i)\\b(" + bad.joinToString("|") { Regex.escape(it) } + ")\\w*")

    /**
     * Line endings are unified before the control filter, so a lone \r becomes a newline instead
     * of being dropped. The text is trimmed again after the cut to MAX_LEN, because the cut can
     * leave trailing spaces.
     */
    fun cleanText(s: String): String = s
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace(control, "")
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
        .take(MAX_LEN)
        .trim()

    fun cleanName(s: String?, fallback: String = "Listener"): String {
        val n = (s ?: "")
            .replace(control, "")
            .replace('\n', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(MAX_NAME)
            .trim()
        // Null, blank and one-character names all get the fallback.
        if (n.length < 2) return fallback
        val low = n.lowercase()
        // This is a substring check, so "Hostess" or "SupportFan" also fall back.
        if (reserved.any { low.contains(it) }) return fallback
        return n
    }

    fun hasLink(s: String): Boolean = link.containsMatchIn(s)

    // Keeps the first character and replaces the rest with at least two asterisks
    fun mask(s: String): String = badRx.replace(s) { m ->
        m.value.first() + "*".repeat((m.value.length - 1).coerceAtLeast(2))
    }
}
