package com.zenvovan.fm.host

import java.util.concurrent.ConcurrentHashMap

/**
 * A passcode gate that needs no outside service. Holds SHA-256 digests of
 * accepted codes; a passcode is checked by hashing its trimmed form.
 */
class LocalPasscodes(hashes: Collection<String>) : PasscodeVerifier {
    private val set = ConcurrentHashMap.newKeySet<String>().apply { addAll(hashes) }

    /**
     * Null or blank passcodes are always rejected before hashing.
     */
    override fun check(passcode: String?): Boolean =
        !passcode.isNullOrBlank() && set.contains(sha256(passcode.trim()))

    companion object {
        /** Build from plaintext codes (hashing each before it's stored). */
        fun of(vararg plain: String): LocalPasscodes = LocalPasscodes(plain.map { sha256(it) })
    }
}
