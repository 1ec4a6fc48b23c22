/*
 * Turns one recorded listener clip into a call-in answer by sending the audio to Gemini's
 * generateContent endpoint and reading back a structured reply. answer reads the saved key and
 * builds the model list from model() and FALLBACK_MODELS. It posts the body from requestBody with
 * short retries, classifies the last response, and passes the text from responseText to
 * CallInScript for parsing and finishing. The settings lambda is read on every model() call, so a
 * changed model choice applies to the next turn.
 */
package com.zenvovan.fm.host

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Google Gemini audio brain for call-in turns.
 *
 * Flow per turn:
 *  1. The listener's audio is base64-embedded into a single
 *     `generateContent` call, so the question is heard and answered in one
 *     round trip.
 *  2. Gemini is given a strict JSON schema so the response is
 *     `{transcript, language, answer}`.
 *  3. The answer is finished through [CallInScript].
 *
 * Failure modes:
 *  - No Gemini key      -> [Result.NoKey].
 *  - 408/429/503        -> bounded retries, then the next fallback model.
 *  - Key invalid etc.   -> [Result.Failed] with the classified reason.
 */
class CallInAiBrain(
    private val keys: AiKeyStore,
    private val http: AiHttp,
    private val settings: () -> AiRoomSettings,
    /** Error-class logger. Optional. */
    private val log: (String) -> Unit = {},
    /** Injectable wait used between retries. */
    private val wait: (ms: Long) -> Unit = { Thread.sleep(it) },
) {
    // Every outcome of answer is one of these three cases, so callers can branch exhaustively.
    sealed class Result {
        data class Answer(
            val transcript: String?,
            val text: String,
            /** `"gemini:<model>"` for log/diagnostic surfaces. */
            val engine: String,
            /** Spoken language code, e.g. "en", "hi", "ur". */
            val lang: String = "en",
        ) : Result()

        /** No Gemini key is saved. */
        object NoKey : Result()

        /** Plain-text reason for the failure. */
        data class Failed(val why: String) : Result()
    }

    /** True when a Gemini key is saved. */
    fun hasKey(): Boolean = keys.has(AiProvider.GEMINI)

    /** Selected Gemini model, falling back to the current Flash default. */
    fun model(): String {
        // Trimming and stripping "models/" lets both " models/gemini-2.5-flash " and
        // "gemini-2.5-flash" pass unchanged to the URL.
        val m = settings().geminiModel.trim().removePrefix("models/")
        // Only Flash names without tts, image, live or audio are accepted:
        // "gemini-2.5-flash-preview-tts", "gemini-pro" or an empty setting all fall back to
        // DEFAULT_MODEL.
        return m.takeIf {
            it.contains("flash") && listOf("tts", "image", "live", "audio").none(it::contains)
        } ?: DEFAULT_MODEL
    }

    /**
     * Ask the Gemini audio brain to listen to [audio] and answer in one call.
     *
     * [station] feeds the on-air persona in the system prompt.
     */
    fun answer(
        audio: ByteArray,
        mime: String,
        lang: String,
        station: String?,
    ): Result {
        val key = keys.get(AiProvider.GEMINI) ?: return Result.NoKey

        // The selected model goes first and any copy of it is dropped from the fallbacks. With the
        // default selected the order is default, 3.8, 3.5; with "gemini-3.5-flash" it is 3.5, 3.8.
        val models = listOf(model()) + FALLBACK_MODELS.filter { it != model() }

        // This placeholder is always overwritten, because the model list is never empty and the
        // loop posts at least once.
        var resp: AiHttp.Resp = AiHttp.Resp(0, ByteArray(0))
        var activeModel = models.first()
        // Any non-2xx result, retryable or not, moves on to the next model. Only the final
        // response reaches classification below.
        for (candidate in models) {
            activeModel = candidate
            var attempt = 0
            do {
                // The second attempt waits 400 ms and the third waits 800 ms. With attempt < 3,
                // each model gets at most three posts.
                if (attempt > 0) wait(if (attempt == 1) 400L else 800L)
                resp = http.post(
                    serviceUrl("https://generativelanguage.googleapis.com/v1beta/models/") +
                        "$activeModel:generateContent",
                    AiMasterRoom.headers(AiProvider.GEMINI, key),
                    requestBody(audio, mime, lang, station, activeModel),
                )
                attempt++
                if (resp.code == 0) {
                    // A code of 0 marks a transport failure. The loop condition excludes 0, so
                    // this ends the retries for this model even though retryable(0) is true.
                    log("call-in Gemini request failed: ${resp.errorClass ?: "unknown"}")
                }
            } while (
                resp.code !in 200..299 &&
                retryable(resp.code) &&
                resp.code != 0 &&
                attempt < 3
            )
            if (resp.code in 200..299) break
        }

        val mapped = AiMasterRoom.classify(resp.code, resp.text)
        // The message is built before the ok check. Codes at or below 0 get a connectivity message
        // instead of the classifier's text.
        val why = if (resp.code <= 0) {
            "Gemini: Could not reach the provider (${resp.errorClass ?: "Internet?"}). Try again."
        } else {
            "Gemini: ${mapped.message}"
        }
        if (!mapped.ok) {
            return Result.Failed(why)
        }

        // Throwable is caught so that malformed JSON or a wrongly shaped element becomes a Failed
        // result rather than an exception.
        val (text, stop) = try {
            val root = Json.parseToJsonElement(resp.text).jsonObject
            val candidate = root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
                ?: return Result.Failed("Gemini gave no answer (blocked?)")
            responseText(candidate) to candidate["finishReason"]?.jsonPrimitive?.contentOrNull
        } catch (_: Throwable) {
            return Result.Failed("Gemini answer could not be read")
        }

        // A null parse is split by finishReason, so a MAX_TOKENS stop is reported as a cut-off
        // answer rather than an empty one.
        val out = CallInScript.parseAnswer(text)
            ?: return Result.Failed(
                if (stop == "MAX_TOKENS") "Gemini answer was cut off"
                else "Gemini gave an empty answer"
            )

        // The model's detected language wins, and the requested lang is used only when none came
        // back. The scriptLang result serves both for finishing the text and as the returned lang.
        val detected = out.language ?: lang
        val ttsLang = CallInScript.scriptLang(out.answer, detected)
        return Result.Answer(
            transcript = out.transcript,
            text = CallInScript.finishAnswer(out.answer, out.transcript, ttsLang),
            engine = "gemini:$activeModel",
            lang = ttsLang,
        )
    }

    // Builds the generateContent JSON: a system prompt, one user turn holding the base64 audio and
    // then a text instruction, and a generation config that forces JSON output.
    fun requestBody(
        audio: ByteArray,
        mime: String,
        lang: String,
        station: String?,
        model: String,
    ): String = buildJsonObject {
        putJsonObject("systemInstruction") {
            putJsonArray("parts") {
                add(buildJsonObject { put("text", CallInScript.systemPrompt(station, lang)) })
            }
        }
        putJsonArray("contents") {
            add(buildJsonObject {
                put("role", "user")
                putJsonArray("parts") {
                    add(buildJsonObject {
                        putJsonObject("inlineData") {
                            put("mimeType", mime)
                            // The whole clip is inlined, so the request grows by about a third
                            // more than the raw audio size.
                            put("data", Base64.getEncoder().encodeToString(audio))
                        }
                    })
                    add(buildJsonObject {
                        put(
                            "text",
                            "Listener's call-in question is in the audio. Answer in " +
                                "${CallInScript.lang(lang)}."
                        )
                    })
                }
            })
        }
        putJsonObject("generationConfig") {
            put("temperature", 0.5)
            put("maxOutputTokens", 2048)
            put("responseMimeType", "application/json")
            putJsonObject("responseSchema") {
                put("type", "OBJECT")
                putJsonObject("properties") {
                    putJsonObject("transcript") { put("type", "STRING") }
                    putJsonObject("language") {
                        put("type", "STRING")
                        // Restricting language to en, ur and hi keeps the detected code within the
                        // three that the schema lists.
                        putJsonArray("enum") {
                            add(JsonPrimitive("en"))
                            add(JsonPrimitive("ur"))
                            add(JsonPrimitive("hi"))
                        }
                    }
                    putJsonObject("answer") { put("type", "STRING") }
                }
                putJsonArray("required") {
                    add(JsonPrimitive("transcript"))
                    add(JsonPrimitive("language"))
                    add(JsonPrimitive("answer"))
                }
                // propertyOrdering asks for transcript before answer, in the order the schema
                // declares.
                putJsonArray("propertyOrdering") {
                    add(JsonPrimitive("transcript"))
                    add(JsonPrimitive("language"))
                    add(JsonPrimitive("answer"))
                }
            }
            // thinkingConfig is added only for Flash names that thinking recognizes. The Int
            // branch writes a number, for example thinkingBudget 0, and other values are written
            // as strings, for example thinkingLevel "minimal".
            thinking(model)?.let { (key, level) ->
                putJsonObject("thinkingConfig") {
                    when (level) {
                        is Int -> put(key, level)
                        else -> put(key, level.toString())
                    }
                }
            }
        }
    }.toString()

    companion object {
        const val DEFAULT_MODEL = "gemini-3.6-flash"

        val FALLBACK_MODELS = listOf(
            "gemini-3.8-flash",
            "gemini-3.5-flash",
        )

        // Timeout, rate-limit and unavailable codes count as retryable, and so does 0.
        fun retryable(code: Int): Boolean =
            code == 0 || code == 408 || code == 429 || code == 503

        /** Thinking setting for Flash models: a zero budget on 2.x, minimal level on 3+. */
        fun thinking(model: String): Pair<String, Any>? = when {
            // The order matters: "gemini-2." is checked before the 3-to-9 pattern. A Flash name
            // matching neither gets null and so no thinking settings.
            !model.contains("flash") -> null
            Regex("gemini-2\\.").containsMatchIn(model) -> "thinkingBudget" to 0
            Regex("gemini-[3-9]").containsMatchIn(model) -> "thinkingLevel" to "minimal"
            else -> null
        }

        /** Joins the candidate's non-thought text parts. */
        fun responseText(candidate: JsonObject): String =
            candidate["content"]?.jsonObject?.get("parts")?.jsonArray
                ?.mapNotNull { part ->
                    val p = part.jsonObject
                    // Parts flagged thought true are dropped. The rest are joined with no
                    // separator, and missing content or parts yield an empty string.
                    if (p["thought"]?.jsonPrimitive?.contentOrNull == "true") null
                    else p["text"]?.jsonPrimitive?.contentOrNull
                }
                ?.joinToString("")
                .orEmpty()
    }
}
