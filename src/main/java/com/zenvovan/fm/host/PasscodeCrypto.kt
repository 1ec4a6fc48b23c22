package com.zenvovan.fm.host

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Passcode-at-rest: passcodes are stored as a salted PBKDF2 hash and secrets
 *  are AES-GCM encrypted under a per-install static key.
 *  Limit: the key is stored next to the data on the same user's storage,
 *  so this defeats casual file inspection, not a full-access attacker as the
 *  same user. */
object PasscodeCrypto {
    private val rnd = SecureRandom()
    private val b64 = Base64.getEncoder()
    private val d64 = Base64.getDecoder()
    const val ITER = 20_000

    fun salt(): String { val s = ByteArray(16); rnd.nextBytes(s); return b64.encodeToString(s) }

    fun hash(normalized: String, salt: String): String {
        val spec = PBEKeySpec(normalized.toCharArray(), d64.decode(salt), ITER, 256)
        return b64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
    }

    /** Per-install key file (created once, owner-only permissions best-effort). */
    fun loadKey(f: File): ByteArray {
        // An existing key is reused. Losing this file leaves earlier secrets undecryptable.
        if (f.exists()) return d64.decode(f.readText().trim())
        val k = ByteArray(32); rnd.nextBytes(k); f.parentFile?.mkdirs(); f.writeText(b64.encodeToString(k))
        try { f.setReadable(false, false); f.setReadable(true, true); f.setWritable(false, false); f.setWritable(true, true) } catch (_: Throwable) {}
        return k
    }

    fun encrypt(key: ByteArray, plain: String): String {
        // A fresh IV is drawn on every call, because repeating an IV under the same GCM key breaks
        // its confidentiality.
        val iv = ByteArray(12); rnd.nextBytes(iv)
        val c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The output is the 12-byte IV, then the ciphertext with its 16-byte tag. A 5-byte secret
        // becomes 33 bytes, or 44 Base64 characters.
        return b64.encodeToString(iv + c.doFinal(plain.toByteArray()))
    }

    /**
     * A wrong key, altered data, bad Base64 or too-short input all yield null.
     */
    fun decrypt(key: ByteArray, enc: String): String? = try {
        val b = d64.decode(enc)
        val c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b, 0, 12))
        String(c.doFinal(b, 12, b.size - 12))
    } catch (_: Throwable) { null }
}
