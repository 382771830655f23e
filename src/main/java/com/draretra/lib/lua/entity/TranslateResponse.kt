package com.draretra.lib.lua.entity

import com.draretra.lib.lua.utils.GsonParser
import java.io.File

/**
 * One result of any service. type tells which: 1 text to speech, 2 speech to text (Lua),
 * 3 translate, 4 transliterate, 5 speech to text (Azure), 6 pronunciation assessment.
 * code 0 is success; a failure sets errorMessage. Plain vars, so Java callers use setX/getX.
 */
class TranslateResponse {
    var code: Int = 0
    var type: Int = 0
    var result: String? = null
    var resultId: String? = null
    var errorMessage: String? = null

    /** The Lua function's raw result as JSON. */
    var luaResult: String? = null
    var engine: String? = null
    var srcLanguage: String? = null
    var targetLang: String? = null

    /** Transliteration of the translation ("translit"). */
    var transLimit: String? = null

    /** Transliteration of the source text ("src_translit"). */
    var srcTransLit: String? = null
    var supportTranslit: Boolean = false

    /** True when the response came from the cache rather than a new request. */
    var isCached: Boolean = false

    /** Speech: "http" (downloaded) or "binary" (bytes in the Lua result). */
    var audioType: String? = null

    /** Kept out of JSON: audio bytes are not cached nor sent as text. */
    @Transient
    var audioData: ByteArray? = null
    var url: String? = null
    var fileMD5: String? = null

    @Transient
    var file: File? = null

    /** Key: audio offset in ms (truncated); value: the word's place in the text. */
    var wordBoundary: Map<Long, TransWordBoundary>? = null

    var assessment: AssessmentResult? = null
    var assessmentStr: String? = null

    /** Seconds. */
    var assessmentTime: Double = 0.0

    /**
     * Adds one recognized segment to result; segments are joined with a space.
     */
    fun append(text: String?) {
        if (text.isNullOrEmpty()) return
        val current = result
        result = if (current.isNullOrEmpty()) text else "$current $text"
    }

    override fun toString(): String {
        return "TranslateResponse" + GsonParser.Provider.getInstance().toJsonString(this)
    }
}
