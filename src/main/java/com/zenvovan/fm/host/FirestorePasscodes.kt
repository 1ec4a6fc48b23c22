package com.zenvovan.fm.host

import java.util.concurrent.ConcurrentHashMap

/**
 * [PasscodeVerifier] backed by Firestore passcode docs ([FirestoreControlPlane.lookup]): a passcode
 * passes when its doc exists, is enabled, and was issued to this host. A lookup error counts as a
 * denial. Answers are cached: accepts for [ttlMs], denials for [negativeTtlMs].
 */
class FirestorePasscodes(
  private val fs: FirestoreControlPlane,
  private val hostUid: () -> String,
  private val ttlMs: Long = 60_000, // accept-TTL
  private val negativeTtlMs: Long = 5_000, // short-lived denial cache
) : PasscodeVerifier {
  private val cache = ConcurrentHashMap<String, Pair<Boolean, Long>>()

  override fun check(passcode: String?): Boolean {
    // Null or blank codes never reach Firestore and are not cached.
    if (passcode.isNullOrBlank()) return false
    // The cache key is the doc id, so " abc " and "ABC" share one entry.
    val docId = passcodeDocId(passcode)
    val now = System.currentTimeMillis()
    // Cached denials and accepts expire at different rates.
    cache[docId]?.let { (allowed, at) ->
      if (now - at < if (allowed) ttlMs else negativeTtlMs) return allowed
    }
    val allowed = try {
      // An empty hostId never matches, even when hostUid() is empty.
      fs.lookup(passcode)?.let { it.enabled && it.hostId.isNotEmpty() && it.hostId == hostUid() } ?: false
    } catch (_: Exception) {
      // Errors are cached as denials for negativeTtlMs, so a failing lookup is retried after 5 s
      // by default.
      false
    }
    cache[docId] = allowed to now
    return allowed
  }
}
