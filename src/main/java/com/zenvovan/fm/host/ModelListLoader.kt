package com.zenvovan.fm.host

/**
 * Loads the OpenAI and Gemini model lists and the ElevenLabs voice list for the stored keys.
 */
internal suspend fun loadModelLists(
    keys: AiKeyStore,
    http: AiHttp,
): Triple<AiListResult<String>, AiListResult<String>, AiListResult<AiVoice>> =
    Triple(
        AiMasterRoom.loadOpenAiModels(keys.get(AiProvider.OPENAI), http),
        AiMasterRoom.loadGeminiModels(keys.get(AiProvider.GEMINI), http),
        AiMasterRoom.loadElevenVoices(keys.get(AiProvider.ELEVENLABS), http),
    )
