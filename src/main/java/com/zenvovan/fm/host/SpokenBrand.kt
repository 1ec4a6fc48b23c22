/*
 * Rewrites mentions of the station brand in Latin, Urdu and Hindi patterns into one spoken or
 * official form per language, and works out station names for display and for welcomes. normalize
 * drives the regexes, isOfficialName uses normalize to decide whether a name is the default brand,
 * and shown, stationName and welcome build on both. White-label configs keep their own names and
 * never pass through normalize.
 */
package com.zenvovan.fm.host

object SpokenBrand {

    /**
     * Allows any run of whitespace, dots, hyphens or underscores between brand letters, so spaced
     * or dotted spellings still match.
     */
    private const val SEP = "[\\s.\\-_]*"
    private val LATIN = Regex(
        "(?i)(?<![\\p{L}\\p{N}])a${SEP}l${SEP}r${SEP}o${SEP}z${SEP}o(?![\\p{L}\\p{N}])")
    private val URDU = Regex("\u0627\u0644[\\s\\-\u200c]*\u0631\u0648?\u0632\u0648")
    private val HINDI_NAME = Regex("\u0905\u0932[\\s\\-]*\u0930\u094b(\u091c\u093c|\u091c)\u094b")

    private val LATIN_OFFICIAL = Regex(
        "(?i)(?<![\\p{L}\\p{N}])a${SEP}l${SEP}r${SEP}o${SEP}z${SEP}o" +
        "(?:${SEP}(?:online))?(?:${SEP}(?:fm|am|radio))+?(?![\\p{L}\\p{N}])")
    private val URDU_OFFICIAL = Regex(
        "\u0627\u0644[\\s\\-\u200c]*\u0631\u0648?\u0632\u0648(?:[\\s\\-]*(?:\u0622\u0646[\\s\\-]*\u0644\u0627\u0626\u0646|\u0627\u06cc\u0641[\\s\\-]*\u0627\u06cc\u0645|FM|AM|\u0631\u06cc\u0688\u06cc\u0648))+")
    private val HINDI_OFFICIAL = Regex(
        "\u0905\u0932[\\s\\-]*\u0930\u094b(\u091c\u093c|\u091c)\u094b(?:[\\s\\-]*(?:\u0911\u0928\u0932\u093e\u0907\u0928|\u090f\u092b\\s*\u090f\u092e|FM|AM|\u0930\u0947\u0921\u093f\u092f\u094b))+")
    const val OFFICIAL_EN = "Al Rozo Online Radio"
    private val OFFICIAL = mapOf(
        "en" to OFFICIAL_EN,
        "ur" to "\u0627\u0644 \u0631\u0648\u0632\u0648 \u0622\u0646 \u0644\u0627\u0626\u0646 \u0631\u06cc\u0688\u06cc\u0648",
        "hi" to "\u0905\u0932 \u0930\u094b\u091c\u093c\u094b \u0911\u0928\u0932\u093e\u0907\u0928 \u0930\u0947\u0921\u093f\u092f\u094b")
    private val SPOKEN = mapOf(
        "en" to "Al Rozo",
        "ur" to "\u0627\u0644 \u0631\u0648\u0632\u0648",
        "hi" to "\u0905\u0932 \u0930\u094b\u091c\u093c\u094b")
    private val LEGACY_DEFAULT =
        Regex("(?i)^\\s*(fm(\\s+radio(\\s+host)?)?)\\s*$")

    /**
     * Unknown languages fall back to the English form.
     */
    fun brandIn(lang: String): String = SPOKEN[lang] ?: SPOKEN.getValue("en")

    fun officialIn(lang: String): String = OFFICIAL[lang] ?: OFFICIAL_EN

    fun isWhiteLabel(c: StationConfig): Boolean =
        c.resellerWhiteLabel || c.companyWhiteLabel

    fun shown(c: StationConfig): String {
        val raw = Product.shownName(c.portalBrandName, c.name)
        if (isWhiteLabel(c)) return raw
        // Official-looking names collapse to OFFICIAL_EN; other names keep their text, with any
        // brand mention rewritten in English.
        return if (isOfficialName(raw)) OFFICIAL_EN else normalize(raw, "en")
    }

    fun stationName(c: StationConfig): String? {
        if (isWhiteLabel(c)) {
            // A blank portal name falls back to the trimmed station name; a result that is empty
            // or mentions the brand becomes null.
            val shown = c.portalBrandName?.trim()?.takeIf { it.isNotEmpty() } ?: c.name.trim()
            // White-label stations never expose the brand name.
            return shown.takeIf { it.isNotEmpty() && !mentionsZenvoVan(it) }
        }
        return shown(c)
    }

    // Full official names are replaced first, then any remaining bare brand mentions.
    fun normalize(text: String, lang: String): String {
        // Unsupported languages are normalized as English.
        val l = if (lang in SPOKEN) lang else "en"
        val official = officialIn(l)
        // Bare-name passes run last, because rewriting the brand first would leave only the suffix
        // behind and the official patterns would no longer match.
        var t = LATIN_OFFICIAL.replace(text, official)
        t = URDU_OFFICIAL.replace(t, official)
        t = HINDI_OFFICIAL.replace(t, official)
        t = LATIN.replace(t, brandIn(l))
        t = URDU.replace(t, if (l == "ur") SPOKEN.getValue("ur") else brandIn(l))
        t = HINDI_NAME.replace(t, if (l == "hi") SPOKEN.getValue("hi") else brandIn(l))
        return t
    }

    fun mentionsZenvoVan(s: String): Boolean =
        LATIN.containsMatchIn(s) || URDU.containsMatchIn(s) || HINDI_NAME.containsMatchIn(s)

    fun isOfficialName(raw: String): Boolean {
        val t = raw.trim()
        if (t.isEmpty() || LEGACY_DEFAULT.matches(t)
            || t.equals(OFFICIAL_EN, true) || t.equals(Product.DEFAULT_STATION, true)) return true
        if (!mentionsZenvoVan(t)) return false
        // For example, "zenvovan fm" normalizes to "Al Rozo Online Radio". Stripping "online radio"
        // leaves "Al Rozo", so the name is official.
        val english = normalize(t, "en")
        // Only one trailing descriptor is stripped before comparing the rest.
        val descriptor = Regex("(?i)\\s*((online\\s+)?radio|fm|am)\\s*$")
            .replace(english, "").trim()
        return descriptor.equals("Al Rozo", true) || descriptor.equals(OFFICIAL_EN, true)
    }

    /**
     * For example, "Sunrise" becomes "Sunrise Radio", while "City FM" or a name with either
     * non-Latin radio word is left as it is.
     */
    private fun withRadio(name: String): String = if (
        name.contains(Regex("(?i)\\b(radio|fm|am)\\b")) || name.contains("ریڈیو") ||
        name.contains("रेडियो")
    ) name else "$name Radio"

    fun welcome(name: String?, lang: String): String {
        // Without a name, a generic welcome is returned in the language.
        if (name == null) return when (lang) {
            "ur" -> "ریڈیو میں خوش آمدید۔"
            "hi" -> "रेडियो में आपका स्वागत है।"
            else -> "Welcome to the radio."
        }
        // An official name is first set to the English official name, which normalize then turns
        // into the official name of the target language.
        val n = normalize(if (isOfficialName(name)) officialIn("en") else withRadio(name), lang)
        return when (lang) {
            "ur" -> "$n میں خوش آمدید۔"
            "hi" -> "$n में आपका स्वागत है।"
            else -> "Welcome to $n."
        }
    }
}
