/*
 * Loads a remote engine config, makes sure the Lua engine script it points to is on disk, and
 * builds a TranslateHandler from both. requestConfig is the entry point. It reuses a valid
 * handler, or else obtainConfig reads the config from a per-user cache file (refreshing that file
 * in the background) or falls back to the /config endpoint. buildTargetTranslate then picks the
 * engines, obtainScriptPath supplies the script file, and requestConfigTask builds the handler.
 * currentConfig, handler and cacheFile are shared object state. requestSTSKey separately fetches
 * keys from /sts when EngineSTSHelper holds none.
 */
package com.draretra.lib.lua.core

import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.draretra.base.util.FileUtils
import com.draretra.base.util.JsonUtils
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.FileIOUtils
import com.draretra.lib.lua.utils.Logger
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object EngineConfigHelper {
    private const val TAG = "EngineConfigHelper"

    private const val SDK = "sdk"
    private const val LUA = "lua"

    const val SDK_SPEECH_TO_TEXT = "speech_to_text"
    private const val SDK_TRANSLITERATE = "transliterate"
    private const val SDK_TEXT_TO_SPEECH = "text_to_speech"
    private const val SDK_TRANSLATE = "translate"

    private const val LUA_SPEECH_TO_TEXT = "speech_to_text"
    private const val LUA_TRANSLITERATE = "transliterate"
    private const val LUA_TEXT_TO_SPEECH = "text_to_speech"
    private const val LUA_TRANSLATE = "translate"
    private const val LUA_DETECT_LANG = "detect_lang"

    /**
     * The whole config response, loaded at most once until destroy clears it; obtainSDK and
     * requestConfigCache read from it.
     */
    private var currentConfig: JSONObject? = null

    /**
     * Returned as-is by requestConfig while isValid() holds; a null or invalid handler makes the
     * next call rebuild it.
     */
    private var handler: TranslateHandler? = null

    /**
     * Memoized cache path; destroy does not reset it, so the file name keeps the user id read on
     * first use.
     */
    private var cacheFile: File? = null

    private const val LOCAL_PARAM = "local_param"

    /**
     * Only in-memory state is cleared; the cached config file and script stay on disk, so the next
     * requestConfig reloads from the cache file without a network call.
     */
    fun destroy() {
        handler = null
        currentConfig = null
    }

    /**
     * Returns null when the config has no "data" object. A missing download section gives an empty
     * script path. The handler field is overwritten even with null, so a failed build is retried
     * on the next call.
     */
    suspend fun requestConfig(app: Application, needCache: Boolean = false): TranslateHandler? {
        if (handler != null && handler!!.isValid()) {
            return handler
        }

        val config = obtainConfig(app)
        LogUtils.i(TAG, "requestConfig config:$config")
        val configData = config?.optJSONObject("data") ?: return null

        val translate = buildTargetTranslate(configData)

        val scriptPath = obtainScriptPath(app, configData) ?: ""

        handler = withContext(Dispatchers.IO) {
            requestConfigTask(needCache, translate, scriptPath, configData, app)
        }
        return handler
    }

    /**
     * Cache first: a parseable cache file is used at once and a background refresh rewrites the
     * file without touching currentConfig, so refreshed values apply only after destroy or a new
     * process. If the cache and the network both fail, currentConfig stays null and the next call
     * tries again.
     */
    private suspend fun obtainConfig(app: Application): JSONObject? {
        if (currentConfig == null) {
            currentConfig = withContext(Dispatchers.IO) {
                val cacheFile = obtainCacheFile(app)
                var config = if (cacheFile.exists()) {
                    Logger.i(TAG, "obtainConfig in cache")
                    // An unreadable or unparsable file leaves config null, which sends the request
                    // to the network below.
                    FileIOUtils.readFile(cacheFile)?.let {
                        Logger.i(TAG, "obtainConfig use cache")
                        try {
                            JSONObject(it.toString(Charsets.UTF_8))
                        } catch (e: Exception) {
                            Logger.e(TAG, "obtainConfig parse error:${e.message}")
                            null
                        }
                    }
                } else {
                    null
                }

                if (config != null) {
                    post(configTask(app))
                } else {
                    Logger.i(TAG, "obtainConfig in network")
                    config = doRequestConfigApi(app)
                }
                config
            }
        }
        return currentConfig
    }

    /**
     * Walks data.engine.sdk; a missing level at any step yields null.
     */
    suspend fun obtainSDK(app: Application): JSONObject? {
        val config = obtainConfig(app)
        LogUtils.i(TAG, "obtainSDK config:$config")
        val engine = config?.optJSONObject("data")?.optJSONObject("engine")
        return engine?.optJSONObject("sdk")
    }

    /**
     * Never loads anything: null before the first obtainConfig or after destroy.
     */
    fun requestConfigCache(): JSONObject? {
        return currentConfig
    }

    /**
     * Reuses the key EngineSTSHelper still holds for this business. Otherwise it posts to /sts,
     * and a failed request, a non-zero "code" or a missing "data" all give null. On success it
     * stamps requestTime and hands the key to EngineSTSHelper.activeApiKey for later calls.
     */
    fun requestSTSKey(
        business: String,
        provider: String,
        tokenType: String = "api_key",
    ): StsData? {
        val apiKey = EngineSTSHelper.obtainValidApiKey(
            business
        )
        if (apiKey == null) {
            val url = "${EngineSDK.obtainEnvHandler().obtainEndPoint()}/sts"
            val json = JSONObject().apply {
                put("app_id", EngineSDK.obtainAppInfoHandler().obtainAppName())
                put("business", business)
                put("provider", provider)
                put("token_type", tokenType)
            }
            val result = doRequest(url, json)
            return if (result != null) {
                if (result.optInt("code") == 0) {
                    val data = result.optJSONObject("data")
                    if (data != null) {
                        val stsData = JsonUtils.fromJson(data.toString(), StsData::class.java)
                        stsData?.requestTime = System.currentTimeMillis()
                        EngineSTSHelper.activeApiKey(
                            business,
                            stsData!!
                        )
                        stsData
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else null
        }

        return apiKey
    }

    /**
     * Every response that parses as JSON replaces the cache file, whatever its code; a null result
     * leaves the old file in place.
     */
    internal fun doRequestConfigApi(context: Context): JSONObject? {
        val url = "${EngineSDK.obtainEnvHandler().obtainEndPoint()}/config"
        val json = JSONObject().apply {
            put("app_id", EngineSDK.obtainAppInfoHandler().obtainAppName())
            put("network", EngineSDK.obtainAppInfoHandler().obtainNetwork(context))
            put("operator", EngineSDK.obtainAppInfoHandler().obtainOperatorName(context))
            put("ostype", EngineSDK.obtainAppInfoHandler().obtainOsType())
            put("version", EngineSDK.obtainAppInfoHandler().obtainAppVersion())
        }
        val result = doRequest(url, json)
        if (result != null) {
            val cacheFile = obtainCacheFile(context)
            FileIOUtils.writeFileFromBytesByStream(
                cacheFile.absolutePath,
                result.toString().toByteArray(Charsets.UTF_8)
            )
        }
        return result
    }

    internal fun obtainCacheFile(context: Context): File {
        if (cacheFile == null) {
            // One file per user id inside the app cache dir, so different users do not share a
            // cached config.
            cacheFile = File(
                context.cacheDir,
                ".lua_engine_${EngineSDK.obtainAppInfoHandler().obtainUserId()}"
            )
        }
        return cacheFile!!
    }

    /**
     * Null when there is no response, the status is not successful, the body is missing or the
     * body is not JSON.
     */
    private fun doRequest(url: String, json: JSONObject): JSONObject? {
        val response = LuaFetcher.post(url, json.toString(), null, false)
        if (response != null) {
            if (response.isSuccessful && response.body != null) {
                return try {
                    JSONObject(
                        response.body!!.bytes()
                            .toString(Charsets.UTF_8)
                    )
                } catch (e: Exception) {
                    Logger.e(TAG, e)
                    null
                }
            }
        }
        Logger.e(TAG, "doRequest error:${response?.code}")
        response?.close()
        return null
    }

    /**
     * Null only when the config has no "download" section. Otherwise it always returns the cache
     * path, even if both the download and the asset copy failed. The cached file's lowercased MD5
     * is compared with file_checksum, and equal values skip the download.
     */
    private suspend fun obtainScriptPath(
        context: Context,
        data: JSONObject,
    ): String? {
        val download = data.optJSONObject("download") ?: return null

        return withContext(Dispatchers.IO) {
            val fileChecksum = download.optString("file_checksum")
            LogUtils.i(TAG, "obtainScriptPath fileChecksum:$fileChecksum")

            val cacheFile = File(context.cacheDir, ".lua/cache_lua.trans")
            var fileMd5: String? = null
            if (cacheFile.exists()) {
                LogUtils.i(TAG, "obtainScriptPath cache exists")
                fileMd5 = FileUtils.getFileMD5ToString(cacheFile)?.lowercase()
                LogUtils.i(TAG, "obtainScriptPath cache file md5:$fileMd5")
            }
            // Download the script when there is no cached copy or its checksum doesn't match
            if (TextUtils.isEmpty(fileMd5) || !TextUtils.equals(fileChecksum, fileMd5)) {
                val fileUrl = download.optString("file_url")
                val response =
                    LuaFetcher.get(fileUrl, null, false, 10000L)
                LogUtils.i(
                    TAG,
                    "obtainScriptPath response:${response?.code}"
                )
                // The body is read only on success; failed responses are closed here.
                val downloaded = if (response != null && response.isSuccessful) {
                    response.body?.bytes()
                } else {
                    response?.close()
                    null
                }
                // The downloaded bytes are hashed again so a corrupt download is never cached.
                // md5Hex yields lowercase hex and the comparison is case-sensitive, so
                // file_checksum must be lowercase to match.
                if (downloaded != null && TextUtils.equals(fileChecksum, md5Hex(downloaded))) {
                    if (cacheFile.parentFile?.exists() != true) {
                        cacheFile.parentFile?.mkdirs()
                    }
                    FileUtils.writeToFile(downloaded, cacheFile)
                } else {
                    LogUtils.w(TAG, "obtainScriptPath download failed, copy from assets")
                    try {
                        if (cacheFile.parentFile?.exists() != true) {
                            cacheFile.parentFile?.mkdirs()
                        }
                        // The bundled asset overwrites the cache. Its MD5 normally differs from
                        // file_checksum, so the next call tries the download again.
                        context.assets.open("engines.trans").use { input ->
                            FileUtils.writeToFile(input.readBytes(), cacheFile)
                        }
                        LogUtils.i(TAG, "obtainScriptPath copy from assets success")
                    } catch (e: Exception) {
                        Logger.e(TAG, "obtainScriptPath copy from assets error:${e.message}", e)
                    }
                }
            }
            cacheFile.absolutePath
        }
    }

    /**
     * Each target takes the name from "lua" only when the matching "sdk" entry equals "lua", and
     * otherwise falls back to "azure". For example, sdk {"translate":"lua"} with lua
     * {"translate":"x"} gives targetTranslate "x". "azure" is used only when the whole lua object
     * is absent; a missing key inside it gives "" from optString.
     */
    private fun buildTargetTranslate(data: JSONObject): TransTargetTranslate {
        val engine = data.optJSONObject("engine")
        val sdk = engine?.optJSONObject(SDK)
        val lua = engine?.optJSONObject(LUA)
        return TransTargetTranslate(
            targetSpeechToText = if (sdk?.optString(SDK_SPEECH_TO_TEXT) == LUA) lua?.optString(
                LUA_SPEECH_TO_TEXT
            ) ?: "azure" else "azure",
            targetTextToSpeech = if (sdk?.optString(SDK_TEXT_TO_SPEECH) == LUA) lua?.optString(
                LUA_TEXT_TO_SPEECH
            ) ?: "azure" else "azure",
            targetTranslate = if (sdk?.optString(
                    SDK_TRANSLATE
                ) == LUA
            ) lua?.optString(LUA_TRANSLATE) ?: "azure" else "azure",
            targetTransliterate = if (sdk?.optString(
                    SDK_TRANSLITERATE
                ) == LUA
            ) lua?.optString(LUA_TRANSLITERATE) ?: "azure" else "azure",
            targetDetectLanguage = if (sdk?.optString(
                    SDK_TRANSLATE
                ) == LUA
            ) lua?.optString(LUA_DETECT_LANG) ?: "azure" else "azure",
        )
    }

    /**
     * Builds the handler from the config: the engine file at scriptPath, the engine choice, and
     * the config's local_param as the Lua side's own settings. EngineSDK's Lua report listener is
     * registered on it. Null when the engine could not be loaded.
     */
    private fun requestConfigTask(
        needCache: Boolean,
        translate: TransTargetTranslate,
        scriptPath: String,
        configData: JSONObject,
        app: Application,
    ): TranslateHandler? {
        // A config without local_param passes an empty object.
        val transParamConfig = configData.optJSONObject(LOCAL_PARAM) ?: JSONObject()
        val translateHandler = TranslateHandler.Builder()
            .setApp(app)
            .setTarget(translate)
            .setNeedCache(needCache)
            .setScriptFile(scriptPath)
            .setTransParamConfig(transParamConfig)
            .setDebug(EngineSDK.isDebugMode())
            .build()
        // An invalid handler is dropped before any listener is registered on it.
        if (!translateHandler.isValid()) {
            Logger.w(TAG, "requestConfigTask handler is not valid, scriptPath:$scriptPath")
            return null
        }
        EngineSDK.obtainLuaReportHttpListener()?.let {
            translateHandler.registerReportHttpModule(it)
        }
        return translateHandler
    }

    /**
     * The background refresh behind a cached config: fetches the config again, and
     * doRequestConfigApi rewrites the cache file for the next start. The config in use is left as
     * it is.
     */
    private fun configTask(app: Application): () -> Unit = {
        Logger.i(TAG, "configTask refresh config")
        val config = doRequestConfigApi(app)
        Logger.i(TAG, "configTask refreshed:${config != null}")
    }

    /**
     * Catches every Exception, so a failed background refresh is only logged.
     */
    private fun postTask(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Logger.e(TAG, "postTask error:${e.message}", e)
        }
    }

    internal fun post(block: () -> Unit) {
        // A fresh scope per call, tied to no lifecycle; destroy does not cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            postTask(block)
        }
    }

    /**
     * Each byte becomes two lowercase hex digits (0x0a gives "0a"), so the result is always 32
     * characters.
     */
    private fun md5Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

}
