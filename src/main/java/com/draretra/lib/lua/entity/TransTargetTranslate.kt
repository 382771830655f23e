package com.draretra.lib.lua.entity

import org.json.JSONObject

/**
 * Which engine serves each service: "azure" for the native Azure SDK, otherwise the name the
 * config's "lua" block gives (handled by the Lua engine).
 */
class TransTargetTranslate(
    targetSpeechToText: String,
    targetTextToSpeech: String,
    targetTranslate: String,
    targetTransliterate: String,
    targetDetectLanguage: String,
) {
    val speech_to_text: String = targetSpeechToText
    val text_to_speech: String = targetTextToSpeech
    val translate: String = targetTranslate
    val transliterate: String = targetTransliterate
    val detect_lang: String = targetDetectLanguage

    /** The engine map as JSON, e.g. {"speech_to_text":"azure",...}. */
    override fun toString(): String {
        return JSONObject().apply {
            put("speech_to_text", speech_to_text)
            put("text_to_speech", text_to_speech)
            put("translate", translate)
            put("transliterate", transliterate)
            put("detect_lang", detect_lang)
        }.toString()
    }
}
