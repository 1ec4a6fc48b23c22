package com.zenvovan.fm.host

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/*
 * Address relay over a shared ciphertext topic. The **topic** derives
 * from the **short** id, while the **key** derives from the full
 * passcode. The entry id = hash(full passcode), so distinct codes with
 * the same short id land in different slots.
 *
 * Entries are sealed with AES-GCM, AAD = UTF-8 topic: tampering with or
 * swapping a fragment fails verification on decrypt.
 *
 * Message format: `{"v":1,"e":{id16:sealed}}`, where sealed is
 * Base64(`12B IV ‖ AES-256-GCM ciphertext+tag`).
 */
object AddressRelay {
    const val VERSION = 1
    const val DEFAULT_BASE = "https://ntfy.sh"
    /**
     * Changing this changes every derived key, so entries sealed under the old count no longer
     * open.
     */
    const val ITER = 20_000
    // Maximum number of entries per message.
    const val PER_MESSAGE = 20

    fun normalize(code: String): String = PasscodeFormat.normalize(code)

    // Topic derived from the short id.
    fun topic(shortId: String): String = "arz1" + sha256("arz-relay-topic:v1:" + normalize(shortId)).take(32)

    // Entry id = hash of the FULL code: distinct codes ⇒ distinct slots.
    fun entryId(normalized: String): String = sha256("arz-relay-id:v1:$normalized").take(16)

    // Key derived from the full code (salt includes the short id).
    fun key(
        normalized: String,
        shortId: String,
    ): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
            PBEKeySpec(normalized.toCharArray(), ("arz-relay:v1:" + normalize(shortId)).toByteArray(), ITER, 256),
        ).encoded

    private val rnd = SecureRandom()

    fun seal(
        key: ByteArray,
        topic: String,
        url: String,
        at: Long,
        // Random 12-byte nonce by default.
        iv: ByteArray = ByteArray(12).also { rnd.nextBytes(it) },
    ): String {
        val plain = buildJsonObject { put("u", url); put("t", at) }.toString().toByteArray()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The AAD must equal the topic bytes passed to open, or verification fails.
        c.updateAAD(topic.toByteArray())
        // Layout is IV ‖ ciphertext ‖ tag. For example, 40 plain bytes give 12+40+16 = 68 bytes,
        // or 92 Base64 chars.
        return Base64.getEncoder().encodeToString(iv + c.doFinal(plain))
    }

    fun open(
        key: ByteArray,
        topic: String,
        sealed: String,
    ): Pair<String, Long>? =
        // Any failure (wrong key / corrupt tag / bad base64) ⇒ null.
        runCatching {
            val b = Base64.getDecoder().decode(sealed)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV. The rest is ciphertext plus the 16-byte tag. Input
            // shorter than that throws, and the result is null.
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b, 0, 12))
            c.updateAAD(topic.toByteArray())
            val o = Json.parseToJsonElement(String(c.doFinal(b, 12, b.size - 12))).jsonObject
            o["u"]!!.jsonPrimitive.content to o["t"]!!.jsonPrimitive.long
        }.getOrNull()

    fun messages(shortId: String, codes: Collection<String>, url: String, at: Long, keyOf: (String) -> ByteArray = { key(it, shortId) }): List<String> {
        val sid = normalize(shortId)
        val t = topic(sid)
        // Consider only the complete codes (14 chars) of this short id.
        // The topic as AAD binds each entry to one sid.
        val entries = codes.map(::normalize).filter { it.length == 14 && it.startsWith(sid) }.distinct().sorted()
            .map { n -> entryId(n) to seal(keyOf(n), t, url, at) }
        // Batches of at most PER_MESSAGE entries per message.
        return entries.chunked(PER_MESSAGE).map { chunk ->
            buildJsonObject { put("v", VERSION); putJsonObject("e") { chunk.forEach { (id, v) -> put(id, v) } } }.toString()
        }
    }

    // Among possible decryptions, take the one with the highest `t`.
    fun find(
        ndjson: String,
        passcode: String,
    ): Pair<String, Long>? {
        val n = normalize(passcode)
        // A full code has 14 chars, and its first 6 are taken as the short id for topic and salt.
        if (n.length != 14) return null
        val t = topic(n.take(6))
        val id = entryId(n)
        // Lazy, so the costly PBKDF2 derivation runs only when some line actually carries this
        // entry id.
        val k by lazy { key(n, n.take(6)) }

        fun line(line: String): Pair<String, Long>? =
            // A bad line or a non-message event ⇒ null.
            runCatching {
                val ev = Json.parseToJsonElement(line).jsonObject
                // Inline lambda, so this return leaves line() directly with null.
                if (ev["event"]?.jsonPrimitive?.content != "message") return null
                val msg = Json.parseToJsonElement(ev["message"]!!.jsonPrimitive.content).jsonObject
                return msg["e"]?.jsonObject?.get(id)?.jsonPrimitive?.content?.let { open(k, t, it) }
            }.getOrNull()
        // The newest `t` across all lines wins. No decryptable entry gives null.
        return ndjson.lineSequence().mapNotNull(::line).maxByOrNull { it.second }
    }
}
