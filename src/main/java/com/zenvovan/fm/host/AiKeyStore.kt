package com.zenvovan.fm.host

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * AI provider API keys (OpenAI / Gemini / ElevenLabs), encrypted at rest with
 * [PasscodeCrypto].
 *
 * Besides [get], callers can ask [has] (a yes/no) or [hint] (non-secret, last-4 only).
 */
class AiKeyStore(private val dir: File = StationConfig.defaultFile().parentFile) {
    private val json = Json { ignoreUnknownKeys = true }
    val file: File get() = File(dir, "ai-keys.json")        // {providerId: encrypted key}
    val keyFile: File get() = File(dir, "ai-keys.key")

    /**
     * Any read or parse failure, including a non-string value, yields an empty map, so the next
     * save rewrites the file with only that entry.
     */
    private fun readAll(): Map<String, String> = runCatching {
        if (!file.exists()) return emptyMap()
        json.parseToJsonElement(file.readText()).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }.getOrDefault(emptyMap())

    private fun writeAll(m: Map<String, String>) {
        dir.mkdirs()
        file.writeText(buildJsonObject { m.forEach { (k, v) -> put(k, v) } }.toString())
        runCatching {
            // Removes read and write for everyone, then restores them for the owner only; a
            // failure here still leaves the file written.
            file.setReadable(false, false); file.setReadable(true, true)
            file.setWritable(false, false); file.setWritable(true, true)
        }
    }

    /** Store (encrypted) or clear (null/blank) a provider key. */
    fun save(p: AiProvider, key: String?) {
        // Trim and drop any interior whitespace so only the bare key is stored.
        val clean = key?.trim()?.filterNot { it.isWhitespace() }.orEmpty()
        val m = readAll().toMutableMap()
        // A null or all-whitespace key removes the entry instead of storing an empty string.
        if (clean.isEmpty()) m.remove(p.id) else m[p.id] = PasscodeCrypto.encrypt(PasscodeCrypto.loadKey(keyFile), clean)
        writeAll(m)
    }

    /** The plaintext key, or null if none is stored, the key file is missing, or it decrypts to blank. */
    fun get(p: AiProvider): String? {
        val enc = readAll()[p.id] ?: return null
        if (!keyFile.exists()) return null
        return PasscodeCrypto.decrypt(PasscodeCrypto.loadKey(keyFile), enc)?.takeIf(String::isNotBlank)
    }

    fun has(p: AiProvider): Boolean = get(p) != null

    /** Non-secret display hint (last-4 only) — attests the key is present, not what it is. */
    fun hint(p: AiProvider): String? = get(p)?.let { "saved, ends ..." + it.takeLast(4) }
}
