package com.zenvovan.fm.host

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The on-air script for the "call in" feature:
 *  - the host announces a caller is on the line and asks what they would like to know;
 *  - the caller is thanked, and the answer to the question in the attached audio is given
 *    in the language the caller spoke.
 *
 * Also builds the model prompt and parses / cleans the model reply for speaking on air.
 */
object CallInScript {
    const val MAX_WORDS = 85 // AI answer length cap
    const val MAX_CHARS = 700 // AI answer length cap (chars)

    /** Canned "a caller is on the line, what would they like to know?" lines. */
    val INTRO: Map<String, String> = mapOf(
        "en" to "Nazeer, we have a caller on the line right now. Let's hear what they would like to know.",
        "ur" to "نذیر، اس وقت ہمارے ساتھ ایک کالر کال پر موجود ہیں، آئیے دیکھتے ہیں وہ کیا جاننا چاہتے ہیں۔",
        "hi" to "नज़ीर, इस वक़्त हमारे साथ एक कॉलर कॉल पर मौजूद हैं, आइए देखते हैं वो क्या जानना चाहते हैं।",
    )

    /** Canned thanks line for the caller's question, in the caller's language. */
    val THANKS: Map<String, String> = mapOf(
        "en" to "Thank you for your question. We will answer it shortly, so stay tuned.",
        "ur" to "آپ کے سوال کا بہت شکریہ۔ ہم جلد ہی اس کا جواب دیں گے، ہمارے ساتھ رہیے۔",
        "hi" to "आपके सवाल का बहुत शुक्रिया। हम जल्द ही इसका जवाब देंगे, हमारे साथ बने रहिए।",
    )

    /** Canned thanks when the call-in couldn't be answered. */
    val THANKS_FAILED: Map<String, String> = mapOf(
        "en" to "Thank you for your call, we could not answer right now, please call again.",
        "ur" to "آپ کے کال کا شکریہ، ہم اس وقت جواب نہیں دے سکے، براہ کرم دوبارہ کال کیجیے۔",
        "hi" to "आपके कॉल का शुक्रिया, हम अभी जवाब नहीं दे सके, कृपया दोबारा कॉल कीजिए।",
    )

    /** Display names of the supported languages. */
    private val LANG = mapOf("en" to "English", "ur" to "Urdu (in Urdu script)", "hi" to "Hindi (in Devanagari script)")

    /**
     * Only Announcer.languages is checked, so every code there needs an entry in INTRO, THANKS and
     * THANKS_FAILED, or getValue throws.
     */
    fun lang(l: String?): String = if (l != null && Announcer.languages.contains(l)) l else "en"

    /** The station welcome followed by the intro line for the requested language. */
    fun intro(l: String?, station: String? = null): String {
        val welcome = SpokenBrand.welcome(station, lang(l))
        return welcome + " " + INTRO.getValue(lang(l))
    }

    fun thanks(l: String?): String = THANKS.getValue(lang(l))

    fun thanksFailed(l: String?): String = THANKS_FAILED.getValue(lang(l))

    // Lowercase substrings that mark a trading / markets / signals topic, so the disclaimer
    // is appended on air. Matched by plain containment in the lowercased text.
    private val TRADING = listOf(
        "trade", "trading", "forex", "gold", "xau", "bitcoin", "btc", "crypto", "signal",
        "buy", "sell", "invest", "stock", "share", "market", "profit", "loss", "pip",
        "ٹریڈ", "ٹریڈنگ", "سونا", "سونے", "گولڈ", "فاریکس", "بٹ کوائن", "کرپٹو",
        "خرید", "فروخت", "سرمایہ", "مارکیٹ", "منافع", "نقصان",
        "सिग्नल", "ट्रेड", "सोना", "गोल्ड", "निवेश", "शेयर", "बाजार", "बाज़ार", "खरीद", "बेच", "मुनाफ", "क्रिप्टो",
    )

    fun systemPrompt(station: String?, l: String): String {
        // With no station, the prompt reads "radio station you work for".
        val name = station?.let { "\"$it\"" } ?: "you work for (do not name any other station or company)"
        return """
    You are Nazeer, the friendly male co-host of the live radio station $name. A listener called in and the attached audio is their question.
    1) Transcribe the question in the language it was spoken.
    2) Set "language" to the language the listener SPOKE: "ur" for Urdu, "hi" for Hindi, "en" for English (if unsure use "${lang(l)}").
    3) Answer it on air as Nazeer in that same language (Urdu in Urdu script, Hindi in Devanagari script, English otherwise). Speak naturally and warmly, like radio. At most 70 words (about 30 seconds). Plain sentences only: no markdown, no labels, no lists, no emojis, no URLs. Never repeat the words transcript or answer.
    Keep it safe for all audiences. Do not give personal financial, medical or legal advice. Never tell people to buy or sell anything and never predict prices; for trading or market questions give short general education only.
    If the audio is empty, unclear, rude or inappropriate, politely ask the listener to call again with their question.
    Reply ONLY with JSON: {"transcript": "...", "language": "en|ur|hi", "answer": "..."}
  """.trimIndent()
    }

    /** True (any case / Urdu / Hindi) if any of the texts sounds like a trading / markets / signals topic. */
    fun isTrading(vararg texts: String?): Boolean {
        val parts = texts.filterNotNull()
        return parts.any { t ->
            val x = t.lowercase()
            // This is a substring match, so words such as "shared" also count.
            TRADING.any { x.contains(it) }
        }
    }

    /**
     * Trim an over-long answer to at most [MAX_WORDS] words / [MAX_CHARS] chars, ending at a
     * sentence end where possible, then append the disclaimer for trading topics.
     */
    fun finishAnswer(answer: String, transcript: String?, l: String): String {
        var a = cleanForAir(answer)
        // cleanForAir has already collapsed whitespace, so splitting on one space counts words
        // correctly.
        val words = a.split(" ")
        if (words.size > MAX_WORDS || a.length > MAX_CHARS) {
            // Words are capped first, then chars, so the char cap can split a word.
            var cut = words.take(MAX_WORDS).joinToString(" ").take(MAX_CHARS)
            val end = cut.indexOfLast { it == '.' || it == '?' || it == '!' || it == '۔' || it == '।' || it == '؟' }
            // Keep up to the last sentence end only if it falls in the second half of the cut.
            // Otherwise close with a full stop in the language's script. For example, with a
            // 700-char cut and the last '.' at 300, the cut is kept and a stop is appended.
            cut = if (end >= cut.length / 2) cut.substring(0, end + 1)
            else cut.trimEnd(',', '،', ' ') + (if (lang(l) == "ur") "۔" else if (lang(l) == "hi") "।" else ".")
            a = cut
        }
        // Trading / markets topic in the question or the answer: append the disclaimer.
        if (isTrading(transcript, a)) {
            // The disclaimer is added after trimming, so it is not counted in the caps.
            a += " " + Announcer.getDisclaimer().getValue(lang(l))
        }
        return a
    }

    /** Defend against the model leaking URLs, field labels or markdown into the spoken answer. */
    fun cleanForAir(text: String): String {
        var s = text
        s = s.replace(Regex("https?://\\S+"), " ")
        s = s.replace(Regex("[*_#`>|\\[\\]{}\"\\\\]"), " ")
        s = LABEL.replace(s, " ")
        // The prompt forbids this word, so it is removed anywhere, not only as a label.
        s = s.replace(Regex("(?i)\\btranscript\\b"), " ")
        s = s.replace(Regex("\\s+"), " ").trim()
        // This strips punctuation left at the start after a label was removed.
        return s.trimStart(',', ':', '-', '،', ' ')
    }

    /** Guess the language from the script characters, else fall back to [fallback]. */
    fun scriptLang(text: String, fallback: String): String {
        var ar = 0
        var dv = 0
        var la = 0
        for (c in text) when (c) {
            in '\u0600'..'\u06FF', in '\u0750'..'\u077F', in '\uFB50'..'\uFDFF', in '\uFE70'..'\uFEFF' -> ar++
            in '\u0900'..'\u097F' -> dv++
            in 'a'..'z', in 'A'..'Z' -> la++
        }
        return when {
            // Arabic script wins a tie with Latin. "en" needs no Arabic or Devanagari at all, so
            // "Hello سلام" (la=5, ar=4) goes to the fallback.
            ar > dv && ar >= la -> "ur"
            dv > ar && dv >= la -> "hi"
            la > 0 && ar == 0 && dv == 0 -> "en"
            else -> lang(fallback)
        }
    }

    private val LABEL = Regex(
        "(?i)(^|\\s)(transcript|transcription|question|answer|reply|response|language|nazeer|سوال|جواب|ٹرانسکرپٹ|प्रश्न|सवाल|जवाब|उत्तर)\\s*[:：\\-–]\\s*",
    )

    private val JSONISH = Regex("[{}\"]|\\b(transcript|answer|language)\\b\\s*\"?\\s*:", RegexOption.IGNORE_CASE)

    /** Pull a JSON string-field value straight out of raw text, even when the JSON itself is malformed. */
    private fun jsonString(t: String, field: String): String? {
        // The closing group also accepts end of text, so a reply cut off before the closing quote
        // still yields its value.
        val m = Regex("\"$field\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)(\"|$)", RegexOption.DOT_MATCHES_ALL).find(t) ?: return null
        val raw = m.groupValues[1]
        val s = runCatching { Json.parseToJsonElement("\"" + raw.removeSuffix("\\") + "\"").jsonPrimitive.content }
            .getOrDefault(raw)
        return s.trim()
    }

    /**
     * Extract {transcript, answer, language} from the model reply. Tolerant of fenced,
     * prose-wrapped or malformed JSON. Returns null when no clean answer could be found.
     */
    fun parseAnswer(text: String): Parsed? {
        val t = text.trim().removePrefix("```json").removePrefix("```JSON").removePrefix("```").removeSuffix("```").trim()
        if (t.isEmpty()) return null
        val s = t.indexOf('{')
        val e = t.lastIndexOf('}')
        // Only the span from the first '{' to the last '}' is parsed, so prose around it is
        // ignored.
        val o = if (s >= 0 && e > s) {
            runCatching { Json.parseToJsonElement(t.substring(s, e + 1)).jsonObject }.getOrNull()
        } else {
            null
        }
        if (o != null) {
            // runCatching covers a non-primitive value, where jsonPrimitive throws. A missing or
            // empty answer drops the whole reply even if a transcript is present.
            val ans = runCatching { o["answer"]?.jsonPrimitive?.contentOrNull }.getOrNull()?.let { cleanForAir(it) } ?: ""
            if (ans.isEmpty()) return null
            val tr = runCatching { o["transcript"]?.jsonPrimitive?.contentOrNull?.trim() }.getOrNull()
            val lg = runCatching { o["language"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase() }.getOrNull()
            // An unsupported language code becomes null rather than being passed on.
            return Parsed(tr, ans, lg?.takeIf { it in Announcer.languages })
        }
        // A '{' that failed to parse, or quoted field names, sends the reply to salvage rather
        // than the prose path.
        if (s >= 0 || Regex("\"(transcript|answer)\"").containsMatchIn(t)) {
            // malformed JSON: salvage the answer value straight from the raw text.
            val ans = jsonString(t, "answer")?.let { cleanForAir(it) } ?: ""
            // Salvaged answers shorter than three words are dropped.
            if (ans.split(" ").size < 3) return null
            val tr = jsonString(t, "transcript")
            val lg = jsonString(t, "language")?.lowercase()?.takeIf { it in Announcer.languages }
            return Parsed(tr, ans, lg)
        }
        // No JSON at all. A transcript / question label without any answer label means the
        // reply holds no answer to speak, so drop the call-in (null).
        val answerLabel = Regex(
            "(?i)(\\*\\*|__)?\\s*(answer|reply|response|جواب|जवाब|उत्तर)\\s*(\\*\\*|__)?\\s*[:：\\-–]\\s*(\\*\\*|__)?",
        ).findAll(t).lastOrNull()
        val transcribedAudio = Regex(
            "(?i)(transcript|transcription|question|سوال|सवाल|प्रश्न)\\s*(\\*\\*|__)?\\s*[:：\\-–]",
        ).containsMatchIn(t)
        if (answerLabel == null && transcribedAudio) {
            return null
        }
        // Plain prose reply: speak the text after the last answer label, or all of it.
        val prose = if (answerLabel != null) t.substring(answerLabel.range.last + 1) else t
        val ans = cleanForAir(prose)
        // Drop prose that still looks like JSON keys or braces after cleaning.
        if (ans.isEmpty() || JSONISH.containsMatchIn(ans)) return null
        return Parsed(null, ans, null)
    }

    /** The (transcript, answer) pair of [parseAnswer]. */
    fun parseAnswerJson(text: String): Pair<String?, String>? {
        val p = parseAnswer(text)
        // The parsed language is not returned.
        return if (p != null) p.transcript to p.answer else null
    }

    data class Parsed(val transcript: String?, val answer: String, val language: String?)
}
