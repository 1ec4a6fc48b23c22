package com.zenvovan.fm.host

/** A remote "premium" voice. */
interface PremiumVoice {
    val name: String
    /** Synthesize [text] in [lang] to an AudioClip. */
    fun speak(text: String, lang: String): AudioClip
}
