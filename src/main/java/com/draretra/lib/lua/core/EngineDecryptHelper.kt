package com.draretra.lib.lua.core

import org.json.JSONObject
import java.io.InputStream

/**
 * Reads an engine file. The container is plain JSON, {"version": "...", "script": "<Lua source>"};
 * nothing in it is encrypted.
 */
object EngineDecryptHelper {

    /**
     * Reads and closes the stream. A stream that is not such JSON, or has no "script", throws.
     */
    fun decodeEngine(input: InputStream): EngineInfo {
        val text = input.use { it.readBytes().toString(Charsets.UTF_8) }
        val json = JSONObject(text)
        return EngineInfo(json.optString("version"), json.getString("script"))
    }
}
