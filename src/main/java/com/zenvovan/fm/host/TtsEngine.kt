package com.zenvovan.fm.host

/**
 * The seam for speech generation.
 */
interface TtsEngine {
    /**
     * Also the default for lastVoice; both checks below answer true unless an engine overrides
     * them.
     */
    val name: String

    /** The voice last used; defaults to [name]. */
    val lastVoice: String get() = name

    /** Whether this engine is actually present to render with. */
    fun available(): Boolean = true

    /** Whether this engine can speak [lang] (an ISO-639-1 code). */
    fun supports(lang: String): Boolean = true

    /** Synthesize [text] in [lang]. */
    fun synthesize(text: String, lang: String): AudioClip
}
