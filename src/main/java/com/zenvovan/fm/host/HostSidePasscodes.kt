package com.zenvovan.fm.host

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe host-side passcode check for the short-id + passcode scheme.
 * Caches verified codes for [ttlMs]. Validates the [shortId] prefix then the code hash.
 */
class HostSidePasscodes(
    private val shortId: String?,
    private val list: List<HostPasscode>,
    private val ttlMs: Long = 120_000L,
) : PasscodeVerifier {
    private val verifiedAt = ConcurrentHashMap<String, Long>()

    override fun check(passcode: String?): Boolean {
        val parts = PasscodeFormat.parse(passcode) ?: return false
        if (shortId == null || parts.first != shortId) return false
        val n = PasscodeFormat.normalize(passcode!!)
        val k = sha256("arz:$n")
        val now = System.currentTimeMillis()
        // A success younger than ttlMs skips rehashing. Failed checks are never cached.
        verifiedAt[k]?.let { if (now - it < ttlMs) return true }
        // If hashing an entry throws, that entry counts as a mismatch instead of failing the
        // check.
        val ok = list.any { it.enabled && runCatching { PasscodeCrypto.hash(n, it.salt) == it.hash }.getOrDefault(false) }
        if (ok) verifiedAt[k] = now
        return ok
    }
}
