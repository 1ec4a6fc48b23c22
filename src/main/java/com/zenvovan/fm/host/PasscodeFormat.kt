package com.zenvovan.fm.host

import java.security.SecureRandom

/**
 * Passcode format: `XXXXXX-XXXXXXXX` — a 6-char shortId, a hyphen, then an
 * 8-char secret, all Crockford base32 (no I, L, O, U). Secret entropy ≈ 32⁸ ≈ 1.1e12.
 * Tolerates lowercase, spaces, and Crockford aliases (I/L→1, O→0) when parsing.
 */
object PasscodeFormat {
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val rnd = SecureRandom()

    fun random(n: Int): String =
        String(CharArray(n) { ALPHABET[rnd.nextInt(ALPHABET.length)] })

    fun newShortId(): String = random(6)
    fun newCode(shortId: String): String = "$shortId-${random(8)}"

    /** Uppercase, with whitespace and hyphens removed and I/L/O aliases mapped. */
    fun normalize(s: String): String =
        s.trim().uppercase()
            .filter { !it.isWhitespace() && it != '-' }
            .map {
                // Crockford aliases map to their digits. U has no alias and stays, so parse
                // rejects it.
                when (it) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> it
                }
            }
            .joinToString("")

    /** Returns (shortId, secret) for a well-formed code, else null. */
    fun parse(s: String?): Pair<String, String>? {
        if (s == null) return null
        val n = normalize(s)
        // Hyphens are already stripped, so a well-formed code is 6 + 8 = 14 characters. A leftover
        // U, or any other symbol outside the alphabet, returns null.
        if (n.length != 14 || n.any { it !in ALPHABET }) return null
        return n.substring(0, 6) to n.substring(6)
    }

    /** Pretty display form. */
    fun pretty(s: String): String = parse(s)?.let { (id, sec) -> "$id-$sec" } ?: s
}
