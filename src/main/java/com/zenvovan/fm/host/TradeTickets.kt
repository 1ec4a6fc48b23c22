package com.zenvovan.fm.host

/**
 * Reduce an MT4/MT5 ticket reference such as `mt5-123-open` to a plain
 * ticket number. A non-blank explicit ticket wins over the id.
 */
object TradeTickets {
    /**
     * Case-insensitive; the platform prefix and open/close suffix are optional, and only the
     * trailing digits are captured, e.g. "mt5-123-open" gives "123".
     */
    private val FROM_ID = Regex("""(?i)(?:mt[45]-)?(\d+)(?:-(?:open|close))?$""")

    fun from(id: String?, explicit: String? = null): String? {
        explicit?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // A null id, or one not ending in digits, gives null.
        return FROM_ID.find(id?.trim().orEmpty())?.groupValues?.get(1)
    }
}
