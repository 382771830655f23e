package com.draretra.lib.lua.utils

import android.content.Context
import com.draretra.lib.lua.LuaBridge
import com.draretra.lib.lua.azure.AzureVoiceStyle
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Cache and naming helpers shared by the Lua and Azure paths. Result caches live in the given
 * KVCacheModel as JSON; a null model means no caching.
 */
object TransUtil {
    private const val TAG = "TransUtil"
    private val gson = Gson()

    /**
     * Creates <cacheDir>/<name> and returns its path, or null when it cannot be created.
     */
    fun initCacheFile(context: Context, name: String): String? {
        val dir = File(context.cacheDir, name)
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.w(TAG, "initCacheFile mkdirs failed:${dir.absolutePath}")
            return null
        }
        return dir.absolutePath
    }

    fun obtainTransCache(key: String, kvCacheModel: KVCacheModel?): TranslateResponse? {
        val json = kvCacheModel?.get(key) ?: return null
        return try {
            gson.fromJson(json, TranslateResponse::class.java)
        } catch (e: Exception) {
            Logger.e(TAG, "obtainTransCache error:${e.message}")
            null
        }
    }

    fun storageJsonToCache(key: String, response: TranslateResponse, kvCacheModel: KVCacheModel?) {
        kvCacheModel?.put(key, gson.toJson(response))
    }

    fun obtainTransCacheMap(key: String, kvCacheModel: KVCacheModel?): Map<Long, TransWordBoundary>? {
        val json = kvCacheModel?.get(key) ?: return null
        return try {
            gson.fromJson<LinkedHashMap<Long, TransWordBoundary>>(
                json,
                object : TypeToken<LinkedHashMap<Long, TransWordBoundary>>() {}.type
            )
        } catch (e: Exception) {
            Logger.e(TAG, "obtainTransCacheMap error:${e.message}")
            null
        }
    }

    fun storageMapToCache(key: String, map: Map<Long, TransWordBoundary>, kvCacheModel: KVCacheModel?) {
        kvCacheModel?.put(key, gson.toJson(map))
    }

    fun obtainLanguageCache(key: String, kvCacheModel: KVCacheModel?): String? = kvCacheModel?.get(key)

    fun storageLanguageToCache(key: String, lang: String, kvCacheModel: KVCacheModel?) {
        kvCacheModel?.put(key, lang)
    }

    /**
     * The audio file name for a text, language and voice: the same inputs always give the same
     * name, so a file already there is that speech. cacheEnable does not change the name.
     */
    @Suppress("UNUSED_PARAMETER")
    fun obtainFileName(text: String, target: String, cacheEnable: Boolean, voiceName: String?): String {
        return MD5.md5("${text}_${target}_${voiceName ?: ""}") + ".wav"
    }

    fun joinFilePath(
        text: String,
        target: String,
        cachePath: String?,
        cacheEnable: Boolean,
        voiceName: String?,
    ): String {
        return File(cachePath, obtainFileName(text, target, cacheEnable, voiceName)).absolutePath
    }

    /**
     * A language code as Azure's BCP-47 locale: a code that already has a region is kept, else the
     * Lua engine's mapping (google_iso6391_to_azure_bcp47_mapping) is asked, then the voice styles'
     * locales.
     */
    fun convertBCPLanguage(target: String): String {
        if (target.contains("-")) return target
        val mapped = try {
            LuaBridge.obtainInstance()?.let { LuaCallMethod.obtainBCP47Data(it.obtainLuaContext()) }
                ?.get(target)
        } catch (e: Exception) {
            Logger.e(TAG, "convertBCPLanguage error:${e.message}")
            null
        }
        if (!mapped.isNullOrEmpty()) return mapped
        return AzureVoiceStyle.entries.firstOrNull {
            it.country.substringBefore("-").equals(target, ignoreCase = true)
        }?.country ?: target
    }

    /** The voice style of a locale such as "en-US" (or of its language when no locale matches). */
    fun obtainVoiceStyle(azureLang: String): AzureVoiceStyle? {
        return AzureVoiceStyle.entries.firstOrNull { it.country.equals(azureLang, ignoreCase = true) }
            ?: AzureVoiceStyle.entries.firstOrNull {
                it.country.substringBefore("-").equals(azureLang.substringBefore("-"), ignoreCase = true)
            }
    }

    /** The style of a named voice, else the style of the voice's locale ("zh-CN-YunxiNeural"). */
    fun obtainVoiceStyleByVoice(voiceName: String): AzureVoiceStyle? {
        AzureVoiceStyle.entries.firstOrNull { it.voice.equals(voiceName, ignoreCase = true) }?.let {
            return it
        }
        val parts = voiceName.split("-")
        if (parts.size < 2) return null
        return obtainVoiceStyle("${parts[0]}-${parts[1]}")
    }

    /**
     * Where text starts inside the SSML built around it: the SSML less its closing tags ends with
     * the text. Falls back to the first occurrence, and 0 when the text is not there.
     */
    fun resolveSsmString(ssml: String, text: String): Int {
        var rest = ssml.trimEnd()
        while (rest.endsWith(">")) {
            val open = rest.lastIndexOf("</")
            if (open < 0 || rest.indexOf('>', open) != rest.length - 1) break
            rest = rest.substring(0, open)
        }
        if (rest.endsWith(text)) return rest.length - text.length
        return ssml.indexOf(text).coerceAtLeast(0)
    }
}
