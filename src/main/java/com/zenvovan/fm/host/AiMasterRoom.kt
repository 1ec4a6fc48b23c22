package com.zenvovan.fm.host

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The AI master room — one place, three providers: OpenAI, Gemini and ElevenLabs.
 * Keys are checked against each provider, and models and voices are fetched from
 * the operator's own account, with fixed fallbacks when nothing can be fetched.
 */
object AiMasterRoom {
    // Network and key storage come in through the AiHttp and AiKeyStore seams.

    /** Only white-label resellers see the AI master room. */
    fun visible(cfg: StationConfig): Boolean = cfg.resellerWhiteLabel

    val OPENAI_BASE = serviceUrl("https://api.openai.com")
    val GEMINI_BASE = serviceUrl("https://generativelanguage.googleapis.com")
    val ELEVEN_BASE = serviceUrl("https://api.elevenlabs.io")

    /** OpenAI models offered when none could be fetched. */
    val OPENAI_FALLBACK = listOf("gpt-4o-mini", "gpt-4o")

    /** Gemini models offered when none could be fetched. */
    val GEMINI_FALLBACK = listOf("gemini-3.8-flash", "gemini-3.6-flash", "gemini-3.5-flash")

    /**
     * pick takes the first of these that the account offers, and otherwise the first fetched id.
     */
    private val OPENAI_PREFERRED = listOf("gpt-4o-mini", "gpt-4.1-mini", "gpt-4o")
    private val GEMINI_PREFERRED = listOf("gemini-3.8-flash", "gemini-3.6-flash", "gemini-3.5-flash", "gemini-3-flash", "gemini-2.5-flash")

    /** OpenAI's built-in voices. */
    val OPENAI_VOICES = listOf(
        AiVoice("nova", "Nova", "female"),
        AiVoice("shimmer", "Shimmer", "female"),
        AiVoice("coral", "Coral", "female"),
        AiVoice("onyx", "Onyx", "male"),
        AiVoice("echo", "Echo", "male"),
        AiVoice("ash", "Ash", "male"),
    )

    /** Gemini's built-in voices. */
    val GEMINI_VOICES = listOf(
        AiVoice("Kore", "Kore", "female"),
        AiVoice("Aoede", "Aoede", "female"),
        AiVoice("Puck", "Puck", "male"),
        AiVoice("Charon", "Charon", "male"),
    )

    const val SAMPLE_TEXT = "Hello and welcome. This is your AI radio host. Your station sounds great today."

    private val json = Json { ignoreUnknownKeys = true }

    const val GEMINI_TTS_MODEL = "gemini-2.5-flash-preview-tts"

    // ---- Verdicts ----------------------------------------------------------

    fun classify(code: Int, body: String): AiKeyStatus {
        // The body is lowercased once so the all-lowercase phrases below match regardless of case.
        val b = body.lowercase()
        val quota = listOf(
            "insufficient_quota", "quota_exceeded", "resource_exhausted",
            "exceeded your current quota", "quota", "billing", "credits",
        )
        return when {
            // Order matters here. A 2xx is Ok whatever its body says, and the quota wording is
            // only checked for 401 and 403.
            code in 200..299 -> AiKeyStatus.Ok
            code == 402 || code == 429 -> AiKeyStatus.QuotaOut
            // A 401/403 whose body mentions quota is a quota problem, not a bad key.
            code == 401 || code == 403 ->
                if (quota.any(b::contains)) AiKeyStatus.QuotaOut else AiKeyStatus.Invalid
            // A 400 counts as a bad key only when the body says so; any other 400 stays Failed
            // with its code.
            code == 400 && (b.contains("api_key_invalid") || b.contains("api key not valid") ||
                b.contains("invalid api key")) -> AiKeyStatus.Invalid
            else -> AiKeyStatus.Failed(code)
        }
    }

    // ---- Model selection ---------------------------------------------------

    private fun pick(list: List<String>, preferred: List<String>): String? =
        preferred.firstOrNull(list::contains) ?: list.firstOrNull()

    /** Chat-capable OpenAI models from `GET /v1/models`. */
    fun openAiChatModels(body: String): List<String> {
        // Malformed JSON or a missing "data" array (the !! throws) yields an empty list, which
        // callers treat as nothing fetched.
        val ids = runCatching {
            json.parseToJsonElement(body).jsonObject["data"]!!.jsonArray
                .mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.contentOrNull }
        }.getOrDefault(emptyList())
        val excluded = listOf("embedding", "tts", "whisper", "transcribe", "audio",
            "realtime", "image", "dall-e", "moderation", "search", "instruct")
        // Keeps ids starting with gpt-, o plus a digit (such as o1 or o3), or chatgpt-, then drops
        // any id containing an excluded word. The order is plain string order, descending.
        return ids
            .filter { it.startsWith("gpt-") || Regex("^o\\d").containsMatchIn(it) || it.startsWith("chatgpt-") }
            .filter { excluded.none(it::contains) }
            .distinct()
            .sortedDescending()
    }

    /**
     * Gemini model ids from `GET /v1beta/models` that support `generateContent`.
     *
     * [wantTts] picks the speech models (a `tts` in the name) instead of the text
     * ones; embedding and image models are always dropped.
     */
    fun geminiModels(body: String, wantTts: Boolean = false): List<String> {
        val names = runCatching {
            json.parseToJsonElement(body).jsonObject["models"]!!.jsonArray.mapNotNull {
                val o = it.jsonObject
                val methods = o["supportedGenerationMethods"]?.jsonArray?.mapNotNull { m -> m.jsonPrimitive.contentOrNull } ?: emptyList()
                // The "models/" prefix is dropped so the ids match the preferred list and the form
                // used in the generateContent URL.
                o["name"]?.jsonPrimitive?.contentOrNull?.removePrefix("models/")
                    ?.takeIf { "generateContent" in methods }
            }
        }.getOrDefault(emptyList())
        return names
            .filter { (if (wantTts) "tts" in it else "tts" !in it) && "embedding" !in it && "image" !in it }
            .distinct()
            .sortedDescending()
    }

    /** Voices from `GET /v1/voices`, tagged female/male/any from each voice's labels. */
    fun elevenVoices(body: String): List<AiVoice> = runCatching {
        json.parseToJsonElement(body).jsonObject["voices"]!!.jsonArray.mapNotNull {
            val o = it.jsonObject
            // Entries without a voice_id are skipped, and a missing name falls back to the id.
            val id = o["voice_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // Labels that are not an object, or a gender other than female or male, tag the voice
            // "any".
            val g = (o["labels"] as? JsonObject)?.get("gender")
                ?.jsonPrimitive?.contentOrNull?.lowercase()
            AiVoice(id, o["name"]?.jsonPrimitive?.contentOrNull ?: id,
                when (g) { "female" -> "female"; "male" -> "male"; else -> "any" })
        }
    }.getOrDefault(emptyList())

    /** The slice offered for one on-air role: the role's own gender plus every
     *  versatile "any" voice. */
    fun voicesFor(all: List<AiVoice>, gender: String): List<AiVoice> =
        all.filter { it.gender == gender || it.gender == "any" }

    // ---- Network -----------------------------------------------------------

    fun headers(p: AiProvider, key: String): Map<String, String> = when (p) {
        AiProvider.OPENAI -> mapOf("Authorization" to "Bearer $key")
        AiProvider.GEMINI -> mapOf("x-goog-api-key" to key)
        AiProvider.ELEVENLABS -> mapOf("xi-api-key" to key)
    }

    fun loadOpenAiModels(key: String?, http: AiHttp): AiListResult<String> {
        // With a missing key there is no network call; the result is the fallback models, not
        // verified.
        if (key.isNullOrBlank()) return AiListResult(AiKeyStatus.Missing, OPENAI_FALLBACK, OPENAI_FALLBACK.first(), false)
        val r = http.get("$OPENAI_BASE/v1/models", headers(AiProvider.OPENAI, key))
        val st = classify(r.code, r.text)
        // The body is parsed only on success. A key that is Ok but yields no usable model still
        // gets the fallback list, with fromProvider false and the Ok status kept.
        val found = if (st.ok) openAiChatModels(r.text) else emptyList()
        return if (found.isEmpty()) AiListResult(st, OPENAI_FALLBACK, OPENAI_FALLBACK.first(), fromProvider = false)
        else AiListResult(st, found, pick(found, OPENAI_PREFERRED), fromProvider = true)
    }

    fun loadGeminiModels(key: String?, http: AiHttp): AiListResult<String> {
        if (key.isNullOrBlank()) return AiListResult(AiKeyStatus.Missing, GEMINI_FALLBACK, GEMINI_FALLBACK.first(), false)
        // pageSize=1000 asks for the whole list in one page. No page token is followed, so any
        // further pages are not read.
        val r = http.get("$GEMINI_BASE/v1beta/models?pageSize=1000", headers(AiProvider.GEMINI, key))
        val st = classify(r.code, r.text)
        val found = if (st.ok) geminiModels(r.text) else emptyList()
        return if (found.isEmpty()) AiListResult(st, GEMINI_FALLBACK, GEMINI_FALLBACK.first(), fromProvider = false)
        else AiListResult(st, found, pick(found, GEMINI_PREFERRED), fromProvider = true)
    }

    fun loadElevenVoices(key: String?, http: AiHttp): AiListResult<AiVoice> {
        if (key.isNullOrBlank()) return AiListResult(AiKeyStatus.Missing, emptyList(), null, false)
        val r = http.get("$ELEVEN_BASE/v1/voices", headers(AiProvider.ELEVENLABS, key))
        val st = classify(r.code, r.text)
        val found = if (st.ok) elevenVoices(r.text) else emptyList()
        // ElevenLabs has no fixed fallback. A failure or an empty account gives an empty list and
        // a null default.
        return AiListResult(st, found, found.firstOrNull(), found.isNotEmpty())
    }

    /** A saved choice survives only while the fetched list still has it;
     *  otherwise the list's default. */
    fun effectiveModel(saved: String, r: AiListResult<String>): String =
        if (saved.isNotBlank() && saved in r.items) saved else (r.default ?: "")

    /** The built-in voice of an engine for a gender; null for engines without a
     *  fixed roster. */
    fun builtInVoice(engine: String, gender: String): AiVoice? = when (engine) {
        "openai" -> OPENAI_VOICES.first { it.gender == gender }
        "gemini" -> GEMINI_VOICES.first { it.gender == gender }
        else -> null
    }

    // ---- Speech ------------------------------------------------------------

    /** What the host just said: the clip, the engine and voice that spoke it, and
     *  why it fell back to the free voice, if it did. */
    data class Spoken(val clip: AudioClip, val engine: String, val voiceName: String, val warning: String?)

    fun speak(
        settings: AiRoomSettings,
        keys: AiKeyStore,
        http: AiHttp,
        text: String = SAMPLE_TEXT,
        free: () -> AudioClip = { defaultTts().synthesize(text, "en") },
        elevenVoices: List<AiVoice> = emptyList(),
    ): Spoken {
        // Any hostVoice other than "male", including blank, speaks as female.
        val gender = if (settings.hostVoice == "male") "male" else "female"
        // An unknown engine uses the free voice with no warning.
        val provider = AiProvider.of(settings.voiceEngine)
            ?: return Spoken(free(), "free", "free English voice", null)
        val key = keys.get(provider)
            ?: return fallback(free, "${provider.label}: ${AiKeyStatus.Missing.message}")

        return when (provider) {
            AiProvider.OPENAI -> {
                // This is not null: gender is only male or female, and both rosters hold each.
                val v = builtInVoice("openai", gender)!!
                val body = buildJsonObject {
                    put("model", "gpt-4o-mini-tts")
                    put("voice", v.id)
                    put("input", text)
                    put("response_format", "wav")
                }.toString()
                var r = http.post("$OPENAI_BASE/v1/audio/speech", headers(provider, key), body)
                // There is only one retry, with the same voice and text. The retry's response
                // replaces the first one, so its status decides the outcome.
                if (r.code == 404 || r.code == 400) {
                    // One retry on tts-1.
                    val body2 = buildJsonObject {
                        put("model", "tts-1"); put("voice", v.id); put("input", text); put("response_format", "wav")
                    }.toString()
                    r = http.post("$OPENAI_BASE/v1/audio/speech", headers(provider, key), body2)
                }
                val st = classify(r.code, r.text)
                // A 2xx whose body is not playable WAV still falls back, with its own warning.
                if (!st.ok) fallback(free, "OpenAI: ${st.message}")
                else runCatching { Spoken(Audio.fromWav(r.body), "openai", v.name, null) }
                    .getOrElse { fallback(free, "OpenAI: the voice answer could not be played.") }
            }
            AiProvider.GEMINI -> {
                val v = builtInVoice("gemini", gender)!!
                // The host text goes in the contents.
                val body = buildJsonObject {
                    put("contents", buildJsonArray {
                        add(buildJsonObject {
                            put("parts", buildJsonArray {
                                add(buildJsonObject { put("text", text) })
                            })
                        })
                    })
                    put("generationConfig", buildJsonObject {
                        put("responseModalities", buildJsonArray {
                            add(JsonPrimitive("AUDIO"))
                        })
                        put("speechConfig", buildJsonObject {
                            put("voiceConfig", buildJsonObject {
                                put("prebuiltVoiceConfig", buildJsonObject { put("voiceName", v.id) })
                            })
                        })
                    })
                }.toString()
                val r = http.post(
                    "$GEMINI_BASE/v1beta/models/$GEMINI_TTS_MODEL:generateContent",
                    headers(provider, key), body,
                )
                val st = classify(r.code, r.text)
                if (!st.ok) fallback(free, "Gemini: ${st.message}")
                else runCatching {
                    val o = json.parseToJsonElement(r.text).jsonObject
                    // Takes the first part that carries inlineData. Any missing field or empty
                    // array throws and lands in the fallback below.
                    val part = o["candidates"]!!.jsonArray[0].jsonObject["content"]!!
                        .jsonObject["parts"]!!.jsonArray.first { "inlineData" in it.jsonObject }
                    val data = part.jsonObject["inlineData"]!!.jsonObject["data"]!!.jsonPrimitive.content
                    // Gemini speech comes back as raw 16-bit PCM at 24000 Hz.
                    Spoken(pcmToClip(Base64.getDecoder().decode(data), 24000),
                        "gemini", v.name, null)
                }.getOrElse { fallback(free, "Gemini: the voice answer could not be played.") }
            }
            AiProvider.ELEVENLABS -> {
                val wanted = if (gender == "male") settings.elevenMaleVoiceId else settings.elevenFemaleVoiceId
                val pool = voicesFor(elevenVoices, gender)
                // The voice is chosen in this order: the saved id if the fetched list has it, then
                // the first voice of this gender or "any", then the saved id unchecked when the
                // pool is empty, and otherwise the free voice.
                val v = elevenVoices.firstOrNull { it.id == wanted }
                    ?: pool.firstOrNull()
                    ?: wanted.takeIf { it.isNotBlank() }?.let { AiVoice(it, it, gender) }
                    ?: return fallback(free, "ElevenLabs: no $gender voice found in your account. Press \"Check keys\" to load voices.")
                // The id is URL-encoded as a path segment. pcm_22050 matches the clip rate, so
                // pcmToClip passes the bytes through.
                val url = "$ELEVEN_BASE/v1/text-to-speech/${URLEncoder.encode(v.id, "UTF-8")}?output_format=pcm_22050"
                val body = buildJsonObject { put("text", text); put("model_id", "eleven_multilingual_v2") }.toString()
                val r = http.post(url, headers(provider, key), body)
                val st = classify(r.code, r.text)
                // Unlike the other engines, a 2xx body is used as PCM directly, with no decode
                // step that could fail.
                if (!st.ok) fallback(free, "ElevenLabs: ${st.message}")
                else Spoken(pcmToClip(r.body, 22050), "elevenlabs", v.name, null)
            }
        }
    }

    /** PCM16 little-endian mono at [rate] → [AudioClip] at 22050 Hz, by picking
     *  the nearest earlier input sample for each output sample. */
    fun pcmToClip(pcm: ByteArray, rate: Int): AudioClip {
        // The input is already at the target rate, so only a trailing odd byte is dropped: 4801
        // bytes become 4800.
        if (rate == Audio.RATE) return AudioClip(pcm.copyOf(pcm.size and 1.inv()))
        val inFrames = pcm.size / 2
        // Long math avoids Int overflow on long clips. For example, 48000 bytes at 24000 Hz are
        // 24000 frames in and 22050 frames out. Empty or one-byte input gives zero frames and an
        // empty clip.
        val outFrames = (inFrames.toLong() * Audio.RATE / rate).toInt()
        val src = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        val out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until outFrames) {
            // Picks the nearest earlier input sample, with no interpolation. At 24000 Hz, output 1
            // reads input 1 (24000/22050 truncates to 1) and output 100 reads input 108. The cap
            // keeps the last index inside the input.
            val j = ((i.toLong() * rate / Audio.RATE).toInt()).coerceAtMost(inFrames - 1)
            out.putShort(src.getShort(j * 2))
        }
        return AudioClip(out.array())
    }

    private fun fallback(free: () -> AudioClip, why: String): Spoken =
        Spoken(free(), "free", "free English voice", why)
}
