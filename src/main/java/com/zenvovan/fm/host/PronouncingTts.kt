package com.zenvovan.fm.host

/**
 * A TtsEngine decorator that applies [SpokenBrand] to every utterance before
 * it reaches the wrapped engine. Identity/status delegate.
 */
class PronouncingTts(val inner: TtsEngine) : TtsEngine {
    override val name get() = inner.name
    override val lastVoice get() = inner.lastVoice
    override fun available() = inner.available()
    override fun supports(lang: String) = inner.supports(lang)
    override fun synthesize(text: String, lang: String): AudioClip =
        inner.synthesize(SpokenBrand.normalize(text, lang), lang)

    companion object {
        // An already wrapped engine is returned as is, so repeated wraps apply
        // SpokenBrand.normalize only once.
        fun wrap(t: TtsEngine): TtsEngine = if (t is PronouncingTts) t else PronouncingTts(t)
    }
}
