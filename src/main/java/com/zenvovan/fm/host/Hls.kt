package com.zenvovan.fm.host

import java.net.URLEncoder

/**
 * HLS playlist helpers: only strings and regexes.
 */
object Hls {
    /** Segment names: seg00000.ts, seg00001.ts… */
    private val SEGMENT = Regex("^seg\\d{5}\\.ts$")

    /**
     * Exactly five digits are required: seg00042.ts matches, seg100000.ts does not.
     */
    fun isSegmentName(name: String): Boolean = SEGMENT.matches(name)

    /**
     * Appends `p=<passcode>` (with `?` or `&`) to every URI line of the
     * playlist, leaving blank lines and `#` tag lines untouched.
     */
    fun withPasscode(playlist: String, passcode: String): String {
        // This uses form encoding, so "a b&c" becomes p=a+b%26c.
        val q = "p=" + URLEncoder.encode(passcode, "UTF-8")
        // lines() also splits on CRLF, and the lines are rejoined with LF only.
        return playlist.lines().joinToString("\n") { line ->
            if (line.isBlank() || line.startsWith("#")) line
            else line + (if (line.contains('?')) "&" else "?") + q
        }
    }
}
