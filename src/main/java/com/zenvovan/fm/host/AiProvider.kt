package com.zenvovan.fm.host

/**
 * The AI providers. The id is what [AiKeyStore] keys by.
 */
enum class AiProvider(val id: String, val label: String) {
    OPENAI("openai", "OpenAI"),
    GEMINI("gemini", "Gemini"),
    ELEVENLABS("elevenlabs", "ElevenLabs");

    /**
     * A null or unknown id gives null; renaming an id orphans keys saved under it.
     */
    companion object { fun of(id: String?): AiProvider? = entries.firstOrNull { it.id == id } }
}
