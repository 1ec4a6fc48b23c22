package com.zenvovan.fm.host

/** Host window strings in English, Urdu and Hindi.
 *  `t` falls back to English, then to the key itself, for a missing key. */
object HostStrings {
    /**
     * Pairs each accepted language code with its name in that language; normalize accepts only the
     * codes listed here, so adding a language needs an entry here as well as a table and a branch
     * in table.
     */
    val LANGS = listOf("en" to "English", "ur" to "اردو", "hi" to "हिन्दी")
    /**
     * Compares exactly, so pass a normalized code: "UR" or "ur-PK" give false here, while
     * normalize maps both to "ur".
     */
    fun isRtl(lang: String) = lang == "ur"
    fun normalize(lang: String?): String {
        // Null becomes empty, then lowercase and the first two characters: "ur-PK" gives "ur",
        // "Hindi" gives "hi", and "" or "fr" fall through to "en" below.
        val l = (lang ?: "").lowercase().take(2)
        return if (LANGS.any { it.first == l }) l else "en"
    }

    /**
     * English is the reference table: t falls back to it for any key, and keys and missing are
     * both measured against its key set.
     */
    private val en = mapOf(
        "nav.station" to "Station", "nav.portal" to "Portal", "nav.link" to "Link", "nav.passcodes" to "Passcodes",
        "nav.music" to "Music", "nav.test" to "Test", "nav.callin" to "Call-in", "nav.chat" to "Chatbox", "nav.ads" to "Ads",
        "nav.terms" to "Terms", "nav.theme" to "Theme", "nav.ai" to "AI Room", "nav.schedule" to "Schedule",
        "status.live" to "● LIVE", "status.stopped" to "● STOPPED", "status.port" to "port %s",
        "radio.show" to "Show Radio", "radio.expand" to "Expand Radio",
        "update.available" to "Update available: %s", "update.open" to "Download",
        "lang.title" to "Window language", "lang.note" to "Changes the Host window language. Announcer languages are set on the Station tab.",
        "sched.title" to "Weekly schedule", "sched.note" to "Runs on this PC at the set times every week (station must be live). Saved in schedule.json.",
        "sched.next" to "Coming up", "sched.none" to "No scheduled items yet.",
        "sched.add" to "Add", "sched.remove" to "Remove",
        "sched.days" to "Days (MON,TUE,... or ALL)", "sched.time" to "Time (HH:mm)", "sched.action" to "Action",
        "sched.text" to "Text to say", "sched.lang" to "Language (en/ur/hi/all)", "sched.value" to "Volume 0-100",
        "sched.invalid" to "Check the time, days and text.",
    )
    /**
     * Uses the same keys as en; any key left out here still shows in English through t. The %s in
     * a template must stay so that t can fill it in.
     */
    private val ur = mapOf(
        "nav.station" to "اسٹیشن", "nav.portal" to "پورٹل", "nav.link" to "لنک", "nav.passcodes" to "پاس کوڈ",
        "nav.music" to "موسیقی", "nav.test" to "ٹیسٹ", "nav.callin" to "کال اِن", "nav.chat" to "چیٹ باکس", "nav.ads" to "اشتہارات",
        "nav.terms" to "شرائط", "nav.theme" to "تھیم", "nav.ai" to "AI روم", "nav.schedule" to "شیڈول",
        "status.live" to "● لائیو", "status.stopped" to "● بند", "status.port" to "پورٹ %s",
        "radio.show" to "ریڈیو دکھائیں", "radio.expand" to "ریڈیو بڑا کریں",
        "update.available" to "نیا ورژن دستیاب ہے: %s", "update.open" to "ڈاؤن لوڈ",
        "lang.title" to "ونڈو کی زبان", "lang.note" to "یہ صرف Host ونڈو کی زبان بدلتا ہے۔ اناؤنسر کی زبان اسٹیشن ٹیب پر ہے۔",
        "sched.title" to "ہفتہ وار شیڈول", "sched.note" to "ہر ہفتے مقررہ وقت پر اس PC پر چلتا ہے (اسٹیشن لائیو ہونا چاہیے)۔",
        "sched.next" to "آنے والے", "sched.none" to "ابھی کوئی شیڈول نہیں۔",
        "sched.add" to "شامل کریں", "sched.remove" to "ہٹائیں",
        "sched.days" to "دن (MON,TUE,... یا ALL)", "sched.time" to "وقت (HH:mm)", "sched.action" to "کام",
        "sched.text" to "بولنے کا متن", "sched.lang" to "زبان (en/ur/hi/all)", "sched.value" to "آواز 0-100",
        "sched.invalid" to "وقت، دن اور متن چیک کریں۔",
    )
    private val hi = mapOf(
        "nav.station" to "स्टेशन", "nav.portal" to "पोर्टल", "nav.link" to "लिंक", "nav.passcodes" to "पासकोड",
        "nav.music" to "संगीत", "nav.test" to "टेस्ट", "nav.callin" to "कॉल-इन", "nav.chat" to "चैटबॉक्स", "nav.ads" to "विज्ञापन",
        "nav.terms" to "शर्तें", "nav.theme" to "थीम", "nav.ai" to "AI रूम", "nav.schedule" to "शेड्यूल",
        "status.live" to "● लाइव", "status.stopped" to "● बंद", "status.port" to "पोर्ट %s",
        "radio.show" to "रेडियो दिखाएँ", "radio.expand" to "रेडियो बड़ा करें",
        "update.available" to "नया संस्करण उपलब्ध: %s", "update.open" to "डाउनलोड",
        "lang.title" to "विंडो की भाषा", "lang.note" to "यह केवल Host विंडो की भाषा बदलता है। उद्घोषक की भाषा स्टेशन टैब पर है।",
        "sched.title" to "साप्ताहिक शेड्यूल", "sched.note" to "हर सप्ताह तय समय पर इस PC पर चलता है (स्टेशन लाइव होना चाहिए)।",
        "sched.next" to "आगे", "sched.none" to "अभी कोई शेड्यूल नहीं।",
        "sched.add" to "जोड़ें", "sched.remove" to "हटाएँ",
        "sched.days" to "दिन (MON,TUE,... या ALL)", "sched.time" to "समय (HH:mm)", "sched.action" to "कार्य",
        "sched.text" to "बोलने का पाठ", "sched.lang" to "भाषा (en/ur/hi/all)", "sched.value" to "आवाज़ 0-100",
        "sched.invalid" to "समय, दिन और पाठ जाँचें।",
    )

    /**
     * Normalizes its input itself, so raw or unknown codes are accepted and end up on the English
     * table.
     */
    fun table(lang: String): Map<String, String> = when (normalize(lang)) {
        "ur" -> ur
        "hi" -> hi
        else -> en
    }
    fun t(lang: String, key: String, vararg args: Any?): String {
        // Lookup order is the chosen table, then English, then the key itself, so an unknown key
        // such as "nav.foo" shows up as "nav.foo" on screen instead of failing.
        val s = table(lang)[key] ?: en[key] ?: key
        // Without args the template is returned unformatted, so a literal % needs no escaping.
        // With args, t("ur", "status.port", 8080) gives "پورٹ 8080". If format throws, for example
        // when too few args are given, the unfilled template is returned instead.
        return if (args.isEmpty()) s else runCatching { s.format(*args) }.getOrDefault(s)
    }
    /**
     * Only English keys are returned, so a key that exists only in ur or hi is not included.
     */
    fun keys(): Set<String> = en.keys
    /**
     * Set difference against English: a key that only ur or hi has is not reported, and an unknown
     * code normalizes to en and gives an empty set.
     */
    fun missing(lang: String): Set<String> = en.keys - table(lang).keys
}
