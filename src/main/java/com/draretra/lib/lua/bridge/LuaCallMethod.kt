/*
 * Bridges app calls to functions of a loaded Lua script for translation, transliteration,
 * speech-to-text, text-to-speech, language detection and config lookups. Each call goes through
 * executeMethod, which turns any Lua failure into null. isSuccess then reads the reply table's
 * numeric code, where 0 means success. The do* methods copy named fields into a TranslateResponse,
 * cache it through TransUtil when init received a KVCacheModel, or fill errorMessage. Shared state
 * is the cache directory, cache model, error listener and a volatile rate-limit flag that failure
 * paths read and clear.
 */
package com.draretra.lib.lua.bridge

import android.app.Application
import android.text.TextUtils
import android.util.Base64

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.base.util.FileUtils
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.FileIOUtils
import com.draretra.lib.lua.utils.GsonParser
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.MD5
import com.draretra.lib.lua.utils.TransUtil
import com.draretra.lib.lua.utils.WavMergeUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object LuaCallMethod {
    private const val TAG = "LuaBridge-"
    internal const val ERROR_429_MESSAGE = "Too many attempts, try again later."
    private const val TIMEOUT: Long = 10000
    /**
     * Set only by init, true exactly when a KVCacheModel was passed. The store steps in every do*
     * method check it, so results are kept only after init has run with a model.
     */
    private var isNeedCache = false
    /**
     * Passed to every TransUtil cache lookup and store. It is null until init runs.
     */
    private var mKvCacheModel: KVCacheModel? = null
    /**
     * Holds the absolute path of the most recent text-to-speech file, set after a download or a
     * merge, and read through obtainCacheAbsolutePath.
     */
    private var cacheFile: String? = null
    /**
     * Directory for downloaded and merged audio. The init block sets it to "<cache dir>/lua", and
     * init() may replace it with the path TransUtil returns.
     */
    var cachePath: String? = null
    @Volatile
    var mGlobalErrorListener: LuaGlobalErrorListener? = null

    /**
     * Runs once, on first access to the object and so before init(). If EngineSDK has no cache
     * directory, cachePath stays null, and downloads then fail with "error cache path is empty".
     */
    init {
        val cacheDir = EngineSDK.obtainCacheDir()
        val absolutePath = cacheDir?.absolutePath
        cachePath = if (cacheDir != null && absolutePath != null) {
            val dir = File("$absolutePath/lua")

            if (!dir.exists()) {
                dir.mkdirs()
            }
            dir.absolutePath
        } else {
            null
        }
    }

    /**
     * Synchronized so that concurrent callers assign the cache flag, model, listener and cache
     * path as one unit.
     */
    @Synchronized
    fun init(
        application: Application,
        kvCacheModel: KVCacheModel?,
        globalErrorListener: LuaGlobalErrorListener?
    ) {
        isNeedCache = kvCacheModel != null
        mKvCacheModel = kvCacheModel
        mGlobalErrorListener = globalErrorListener
        // cachePath changes only when TransUtil returns a non-null path; otherwise the directory
        // chosen in the init block is kept.
        initCacheFile(application, "lua")
    }

    fun obtainCacheAbsolutePath(): String? {
        return cacheFile
    }

    private fun setCacheAbsolutePath(cacheFile: String?) {
        Logger.d(TAG, "setCacheAbsolutePath")
        this@LuaCallMethod.cacheFile = cacheFile
    }

    private fun initCacheFile(context: Application, cacheAudioName: String) {
        val path = TransUtil.initCacheFile(context, cacheAudioName)
        path?.let {
            Logger.d(TAG, "initCacheFile:$it")
            cachePath = it
        }
    }

    /**
     * Every Lua call in this object goes through here. An empty name returns null at once. Any
     * Throwable from the executor, Errors included, is logged, passed to the global listener, and
     * turned into null, so callers read null as a failed call.
     */
    fun executeMethod(context: LuaContext, method: String, vararg args: Any?): LuaValue? {
        if (method.isEmpty()) {
            return null
        }
        return try {
            LuaSafeExecutor.executeMethodInternal(context, method, args, 0)
        } catch (e: Throwable) {
            Logger.e(TAG, "executeMethod error: method=$method", e)
            mGlobalErrorListener?.onError(e)
            null
        }
    }

    fun executeScript(context: LuaContext, script: String?): LuaValue? {
        Logger.i(TAG, "executeScript()")
        if (TextUtils.isEmpty(script)) {
            return null
        }
        // This path is not wrapped the way executeMethod is, so a script error reaches the caller.
        return context.evalScript(script)
    }

    /**
     * doTransliterate the Lua method
     */
    fun doTransliterate(context: LuaContext, text: String, target: String): TranslateResponse {
        // The cache is consulted before Lua is called. A hit returns the stored response, marked
        // isCached, so Lua is not called for that key.
        Logger.i(TAG, "doTransliterate() text:$text target:$target")
        // Keys use the text's MD5, so two texts with one hashCode don't share an entry. The suffix
        // keeps these apart from translation keys.
        val key = MD5.md5(text) + target + "_transliterate"
        val rsp = TranslateResponse()
        // type records which operation filled the response: 4 for transliteration, 3 for
        // translation, 2 for speech-to-text, 1 for text-to-speech.
        rsp.type = 4

        try {
            val modelCache = TransUtil.obtainTransCache(key, mKvCacheModel)
            if (modelCache != null) {
                Logger.d(TAG, "doTransliterate() cache obtainTransCache:$modelCache")
                modelCache.isCached = true
                return modelCache
            }

            val result = executeMethod(context, "do_transliterate", text, target)
            Logger.d(TAG, "doTransliterate() result:$result")
            // The raw Lua table is kept as JSON on failure too, so callers can inspect the reply
            // whatever the code was.
            rsp.luaResult = GsonParser.Provider.getInstance().toJsonString(result?.toMap())
            if (result != null) {
                val hashMap = result.toMap()
                if (isSuccess(result, rsp)) {
                    rsp.result = hashMap["result"] as? String
                    rsp.srcLanguage = hashMap["src_lang"] as? String
                    rsp.targetLang = hashMap["dst_lang"] as? String
                    rsp.engine = hashMap["engine"] as? String
                    if (isNeedCache) {
                        TransUtil.storageJsonToCache(key, rsp, mKvCacheModel)
                    }
                } else {
                    // The rate-limit flag wins over Lua's own message and is cleared on use, so
                    // only one failed response shows ERROR_429_MESSAGE per setting.
                    if (is429CodeValue) {
                        rsp.errorMessage = ERROR_429_MESSAGE
                        set429Code(false)
                    } else {
                        rsp.errorMessage = hashMap["message"] as? String
                    }
                }
            } else {
                rsp.errorMessage = "error result is null"
            }
        } catch (e: Exception) {
            // Any exception in lookup, the Lua call or field copying leaves the same generic
            // message as a null result.
            Logger.e(TAG, e)
            rsp.errorMessage = "error result is null"
        }

        return rsp
    }

    /**
     * doTranslate
     */
    fun doTranslate(
        context: LuaContext, text: String,
        source: String, pTarget: String,
        trans_ts: Long, needTryTransliteration: Boolean = false
    ): TranslateResponse {
        Logger.i(
            TAG, "doTranslate() text:$text source:$source pTarget:" +
                    "$pTarget trans_ts:$trans_ts"
        )
        // The key here comes from hashCode, so two texts with equal hashCodes share a key. The key
        // is only used to store the result; this method never reads the cache and calls Lua each
        // time.
        val key = text.hashCode().toString() + source + "_" + pTarget + "_translate"
        val rsp = TranslateResponse()
        rsp.type = 3
        try {
            val result = executeMethod(
                context, "do_translate",
                text, source, pTarget, trans_ts
            )
            Logger.d(TAG, "doTranslate() result:$result")
            rsp.luaResult = GsonParser.Provider.getInstance().toJsonString(result?.toMap())
            if (result != null) {
                val hashMap = result.toMap()
                if (isSuccess(result, rsp)) {
                    rsp.result = hashMap["result"] as? String
                    rsp.srcLanguage = hashMap["src_lang"] as? String
                    rsp.engine = hashMap["engine"] as? String
                    rsp.transLimit = hashMap["translit"] as? String
                    rsp.targetLang = hashMap["dst_lang"] as? String
                    rsp.srcTransLit = hashMap["src_translit"] as? String
                    // The flag is copied only when Lua gives a real Boolean; otherwise the
                    // response keeps its existing value.
                    val supportTranslit = hashMap["support_translit"]
                    if (supportTranslit is Boolean) {
                        rsp.supportTranslit = supportTranslit
                    }
                    if (needTryTransliteration) {
                        // The fallback runs only when Lua gave no source transliteration and
                        // either the translation is non-empty or transliteration is marked
                        // unsupported. For example, a result of "Hola" with no src_translit
                        // triggers a second Lua call.
                        if (rsp.srcTransLit.isNullOrEmpty() && ((rsp.result?.isNotEmpty() == true) || !rsp.supportTranslit)) {
                            // The language Lua detected is preferred over the caller's source, so
                            // a source of "auto" is replaced when src_lang is present.
                            val srcLanguage = rsp.srcLanguage ?: source
                            val transliterate = doTransliterate(context, text, srcLanguage)
                            Logger.i(
                                TAG,
                                "doTranslate() need translit and res is:" + "$transliterate"
                            )
                            if (transliterate.result?.isNotEmpty() == true) {
                                rsp.srcTransLit = transliterate.result
                            }
                        }
                    }
                    // Storing happens after the fallback, so a cached translation includes any
                    // transliteration that was added.
                    if (isNeedCache) {
                        TransUtil.storageJsonToCache(key, rsp, mKvCacheModel)
                    }
                } else {
                    if (is429CodeValue) {
                        rsp.errorMessage = ERROR_429_MESSAGE
                        set429Code(false)
                    } else {
                        rsp.errorMessage = hashMap["message"] as String?
                    }
                }
            } else {
                rsp.errorMessage = "error result is null"
            }
        } catch (e: Exception) {
            Logger.e(TAG, "e = $e")
            // Unlike doTransliterate, the exception's own message is passed on, and it may be
            // null.
            rsp.errorMessage = e.message
        }
        return rsp
    }

    /**
     * doSpeechToText the Lua method
     */
    fun doSpeechToText(
        context: LuaContext,
        audioContent: String,
        language: String,
        duration: Int
    ): TranslateResponse {
        Logger.i(
            TAG, "doSpeechToText() doSpeechToText!=null:" + (audioContent.length > 0) + "language:%s" + language + " duration:" + duration
        )
        // The key combines the audio content's MD5 with the language, so the same clip in
        // another language is looked up separately.
        val key = MD5.md5(audioContent) + "_" + language + "_stt_v1"
        // The cache is checked before Lua, as in doTransliterate. A hit returns the stored
        // response marked isCached.
        val rsp = TranslateResponse()
        rsp.type = 2
        try {
            val modelCache = TransUtil.obtainTransCache(key, mKvCacheModel)
            if (modelCache != null) {
                Logger.d(TAG, "doSpeechToText() cache obtainTransCache:$modelCache")
                modelCache.isCached = true
                return modelCache
            }

            val result = executeMethod(
                context, "do_speech_to_text",
                audioContent, language, duration
            )
            Logger.d(TAG, "doSpeechToText() result:$result")
            rsp.luaResult = GsonParser.Provider.getInstance().toJsonString(result?.toMap())
            val hasSuccess = isSuccess(result, rsp)
            val hashMap = result?.toMap()
            if (hasSuccess) {
                if (hashMap.isNullOrEmpty()) {
                    rsp.errorMessage = hashMap?.get("message") as String
                } else {
                    rsp.engine = hashMap["engine"] as String?
                    rsp.result = hashMap["result"] as String?
                    rsp.srcLanguage = hashMap["src_lang"] as String?
                    if (isNeedCache) {
                        TransUtil.storageJsonToCache(key, rsp, mKvCacheModel)
                    }
                }
            } else {
                // On failure the message comes from the table, or from the LuaValue's text when
                // there is no table. A set rate-limit flag then overwrites either one.
                if (hashMap.isNullOrEmpty()) {
                    rsp.errorMessage = result?.toString()
                } else {
                    rsp.errorMessage = hashMap["message"] as String?
                }
                if (is429CodeValue) {
                    rsp.errorMessage = ERROR_429_MESSAGE
                    set429Code(false)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "e= $e")
            rsp.errorMessage = e.message
        }
        return rsp
    }

    /**
     * doTextToSpeech the Lua method
     */
    suspend fun doTextToSpeech(
        context: LuaContext, text: String, target: String,
        participle: Boolean, voiceName: String? = null, rate: Double = 0.0
    ): TranslateResponse {
        Logger.i(
            TAG, "doTextToSpeech() text:" + text + "" +
                    "  target:" + target + " participle:" + participle
        )
        // targetLang is set before any branch, so it survives every error path.
        val rsp = TranslateResponse().apply { targetLang = target }
        // Always true here, so TransUtil builds names and paths for the cached form of the file.
        val cacheEnable = true
        rsp.type = 1
        try {
            val fileName = TransUtil.obtainFileName(text, target, cacheEnable, voiceName)
            Logger.d(TAG, "doTextToSpeech() fileName:$fileName")
            // pathname is the final file: the whole-text output, or the target of the merged
            // pieces.
            val pathname = TransUtil.joinFilePath(text, target, cachePath, cacheEnable, voiceName)
            Logger.d(TAG, "doTextToSpeech() pathname:$pathname")

            // Extra Lua options go in this map. voice is added only when a name was given. rate
            // becomes a percentage offset from normal speed: 1.5 gives "50.0%", 2.0 gives
            // "100.0%", and 0 or less leaves it out.
            val param = hashMapOf<String, String>().apply {
                if (!voiceName.isNullOrEmpty()) put("voice", voiceName)
                val hasRate = rate > 0
                if (hasRate) put("rate", "${(100 * (rate - 1))}%")
            }

            // In split mode each non-empty piece is sent to Lua separately. The pieces' audio is
            // then combined into pathname.
            if (participle) {
                val arrTextComponent = participleText(text)
                Logger.i(TAG, "participleText:" + arrTextComponent.size)

                val allFiles = ArrayList<String>()
                val allAudioData = ArrayList<ByteArray>()
                arrTextComponent.forEach {
                    if (it.isEmpty()) {
                        Logger.i(TAG, "participleText item is null")
                        return@forEach
                    }
                    // Each piece's name comes from its hashCode and the target. A piece whose
                    // hashCode is 12345 with target "en" becomes "12345-en.wav" under cachePath.
                    val tmpFilename = "${it.hashCode()}-$target.wav"
                    // executeTTS returns the rsp it was given, so itemRsp is the shared response.
                    // Its url, code and audioData reflect only the latest piece when read on the
                    // next lines.
                    val itemRsp = executeTTS(context, it, target, rsp, tmpFilename, participle, pathname, param)
                    Logger.i(TAG, "itemRsp:" + itemRsp.code)
                    // Every piece writes into the same rsp. Once one piece leaves errorMessage
                    // set, the pieces after it are added neither to allFiles nor to allAudioData,
                    // and the downloaded pieces below are not merged: the piece's error stands.
                    itemRsp.errorMessage ?: if (itemRsp.audioType == "http") {
                        allFiles.add(itemRsp.url.toString())
                    } else {
                        Logger.d(TAG, "binary")
                        itemRsp.audioData?.let { allAudioData.add(it) }
                    }
                }
                Logger.d(TAG, "pathName:$pathname")

                // http pieces were downloaded as separate files, and binary pieces are held in
                // memory. Only one of the two branches below runs, and http files take precedence.
                val file = File(pathname)
                if (allFiles.size > 0) {
                    Logger.i(TAG, "arrayList:" + allFiles.size)
                    // The merge is not attempted once any piece left an error. On success the
                    // merged file replaces the piece data in rsp and clears errorMessage.
                    val success = rsp.errorMessage == null && WavMergeUtil.mergeWav(allFiles, file, cachePath)
                    if (success) {
                        Logger.d(TAG, "mergeMultipleFileToOne success")
                        rsp.fileMD5 = MD5.md5File(file)
                        rsp.url = file.absolutePath
                        setCacheAbsolutePath(file.absolutePath)
                        rsp.isCached = false
                        rsp.file = file
                        rsp.errorMessage = null
                    } else {
                        rsp.errorMessage = rsp.errorMessage ?: "error file not merge"
                    }
                    // Piece files and the merge's temp_output.wav in cachePath are deleted whether
                    // or not the merge worked.
                    allFiles.forEach { FileUtils.deleteFile(it) }
                    allFiles.clear()

                    val tempFile = File(cachePath, "temp_output.wav")
                    FileUtils.deleteFile(tempFile)
                } else {
                    if (allAudioData.size > 0) {
                        Logger.d(TAG, "participleRspByte size = " + allAudioData.size)
                        // The byte arrays are joined in piece order, and one file is written to
                        // pathname. An empty or null merge result counts as a missing file.
                        val participleRspByte = FileIOUtils.mergeMultipleByte(allAudioData)
                        if (participleRspByte != null && participleRspByte.isNotEmpty()) {
                            val savedPath = storageToDisk(participleRspByte, rsp, pathname)

                            if (savedPath.isNullOrEmpty()) {
                                Logger.d(TAG, "storageToDisk path is null ..")
                                rsp.errorMessage = "error file not found"
                            }
                        } else {
                            rsp.errorMessage = "error file not found"
                        }
                    }
                }
                Logger.d(TAG, "mergeMultipleFileToOne rsp:$rsp")
            } else {
                // Without splitting, the whole text goes to Lua once. The response is returned
                // straight from executeTTS, under the name from obtainFileName.
                return executeTTS(context, text, target, rsp, fileName, participle, pathname, param)
            }
        } catch (e: Exception) {
            Logger.d(TAG, "ex: ${e.message}")
            rsp.errorMessage = e.message
        }
        return rsp
    }

    private suspend fun executeTTS(
        context: LuaContext, text: String, target: String,
        translateResponse: TranslateResponse, fileName: String,
        participle: Boolean, pathName: String, param: Map<String, String>
    ): TranslateResponse {
        Logger.d(TAG, "executeTTS() text$text target:$target fileName:$fileName")
        // Lua replies with a table whose result is either an http description to download or
        // base64 audio under "binary".
        val result = executeMethod(context, "do_text_to_speech", text, target, param)
        translateResponse.luaResult = GsonParser.Provider.getInstance().toJsonString(result?.toMap())
        val hasSuccess = isSuccess(result, translateResponse)
        if (hasSuccess) {
            val hashMap = result?.toMap()
            // A successful code always comes with a table, because isSuccess needs a map with a
            // numeric code. Only an empty table would reach this branch.
            if (hashMap.isNullOrEmpty()) {
                translateResponse.errorMessage = "error result is null"
            } else {
                translateResponse.engine = hashMap["engine"] as String?
                val ttsResult = hashMap["result"]
                if (ttsResult is Map<*, *>) {
                    Logger.d(TAG, "doTextToSpeech() ttsResult:$ttsResult")
                    // A result that is not a map, or has another type, leaves the response with
                    // engine set but no audio and no error.
                    val type = ttsResult["type"] as String?
                    if (type == "http") {
                        translateResponse.audioType = type
                        val method = ttsResult["method"] as String?
                        val header = ttsResult["header"]
                        // A missing url fails this cast. Outside the header branch the exception
                        // is not caught here, so the caller's catch records it.
                        val url = ttsResult["url"] as String
                        // A download starts only when header is a map. Otherwise the response
                        // comes back with audioType "http" and no file.
                        if (header is Map<*, *>) {
                            Logger.d(TAG, "doTextToSpeech() header:${header.keys}")
                            Logger.d(TAG, "doTextToSpeech() method:$method url:$url")
                            // Download failures become the response's error message instead of
                            // propagating.
                            return try {
                                downloadFileFromTTS(url, header, translateResponse, fileName, pathName)
                            } catch (e: Exception) {
                                translateResponse.errorMessage = e.message
                                translateResponse
                            }
                        }
                    } else if (type == "binary") {
                        try {
                            translateResponse.audioType = type
                            val audio = ttsResult["audio"] as String
                            val audioData = Base64.decode(audio, Base64.DEFAULT)
                            // A whole text is written straight to pathName. A piece only keeps its
                            // decoded bytes, for the merge in doTextToSpeech.
                            if (!participle) {
                                writeFileForOne(audioData, translateResponse, pathName)
                            } else {
                                Logger.d(TAG, "分片")
                                translateResponse.audioData = audioData
                            }

                        } catch (e: Exception) {
                            Logger.i(TAG, "error:" + e.message)
                            translateResponse.errorMessage = "error file not found"
                            return translateResponse
                        }
                    }
                }
            }
        } else {
            // As elsewhere, a set rate-limit flag replaces the error message and is cleared.
            if (is429CodeValue) {
                translateResponse.errorMessage = ERROR_429_MESSAGE
                set429Code(false)
            } else {
                translateResponse.errorMessage = result?.toString()
            }
        }
        return translateResponse
    }

    private fun writeFileForOne(
        audioData: ByteArray,
        translateResponse: TranslateResponse,
        pathName: String
    ) {
        Logger.i(TAG, "writeFileForOne() binary pathName = $pathName")
        // storageToDisk fills url, file and MD5 on success. A null path is reported as a missing
        // file.
        val savedPath = storageToDisk(audioData, translateResponse, pathName)
        if (savedPath == null) {
            translateResponse.errorMessage = "error file not found"
        }
    }

    /**
     * Splits text for per-piece speech. Newlines become commas, and the text is cut at sentence
     * punctuation. When no punctuation splits it, the text is cut in half instead.
     */
    private fun participleText(text: String): List<String> {
        // Punctuation is dropped by split, and a trailing mark leaves an empty last element, which
        // doTextToSpeech skips. "Hi. Bye." gives ["Hi", " Bye", ""].
        val split = text.replace("\n", ",")
            .split(Regex("[.。!;；?]"))
        Logger.d(TAG, "participleText() textComponents:$split")
        Logger.d(TAG, "participleText() textComponents size:${split.size}")
        val halves: ArrayList<String> = arrayListOf()
        if (split.size == 1) {
            Logger.d(TAG, "participleText() textComponents size =1")
            // With a single segment, the segment is the whole text with newlines replaced one for
            // one, so its length matches. "hello world" gives startIndex 5, "hello" and " world".
            val startIndex = split[0].length / 2
            Logger.d(TAG, "participleText() startIndex:$startIndex")
            val substring = text.replace("\n", ",").substring(0, startIndex)
            Logger.d(TAG, "participleText() substring:$substring")
            halves.add(substring)
            val endString = text.replace("\n", ",").substring(startIndex, text.length)
            Logger.d(TAG, "participleText() endString:$endString")
            halves.add(endString)
        }
        // Groups join short trimmed segments into runs over 70 characters, and segments of 70 or
        // more stand alone. They are only logged; the method returns halves or split.
        val groups: ArrayList<String> = arrayListOf()
        var textBuilder = StringBuffer()
        split.forEach {
            if (it.isEmpty()) return@forEach
            val trim = it.trim()
            when {
                trim.length >= 70 -> groups.add(trim) //  长的放里面
                textBuilder.toString().length > 70 -> { //字符串比较长的 放里面 新建
                    groups.add(textBuilder.toString())
                    textBuilder = StringBuffer()
                }

                else -> {
                    // 字符串比较短的 拼接
                    textBuilder.append(trim)
                    textBuilder.append(" ")
                }
            }
        }

        Logger.d(TAG, "participleText() groups = $groups")
        Logger.i(TAG, "participleText() groups size = ${groups.size}")
        // The return keeps the original segments untrimmed, so leading spaces reach Lua.
        return if (split.size == 1) halves else split
    }

    private fun storageToDisk(
        audioData: ByteArray,
        transResponse: TranslateResponse, pathName: String
    ): String? {
        Logger.d(TAG, "storageToDisk() pathName = $pathName")
        val file = File(pathName)
        // Success requires both a completed write and the file existing afterwards. Otherwise the
        // response is left unchanged and null is returned.
        val written = FileIOUtils.writeFileFromBytesByStream(pathName, audioData)
        if (written && file.exists()) {
            transResponse.fileMD5 = MD5.md5File(file)
            transResponse.isCached = false
            transResponse.url = file.absolutePath
            transResponse.file = file
            Logger.d(TAG, "storageToDisk absolutePath" + file.absolutePath)
            return file.absolutePath
        }
        return null
    }

    fun obtainAzureEndPoint(context: LuaContext): TransAzureConfig? {
        // A single null argument is passed to the Lua function.
        val result = executeMethod(
            context, "get_sdk_config",
            null
        )
        Logger.i(TAG, "LuaCallMethod obtainAzureEndPoint config:${result?.valueType()}")
        try {
            if (result == null) return null
            if (result.valueType() == LuaValueType.Map) {
                val map = result.toMap()
                // Lua numbers arrive as Double, so code 0 arrives as 0.0 and becomes 0. Any other
                // type is read as -1.
                val code = if (map["code"] is Double) (map["code"] as Double).toInt() else -1
                if (code == 0) {
                    Logger.d(TAG, "LuaCallMethod code:${map["code"]}")
                    // config must be a HashMap; any other shape gives null.
                    val configs = map["config"] as? HashMap<*, *>
                    configs?.let { hashMap ->
                        Logger.d(TAG, "LuaCallMethod configs:${hashMap.keys}")
                        // A missing region or key fails its String cast. The catch below handles
                        // it, and the method returns null.
                        val transAzureConfig = TransAzureConfig().apply {
                            region = hashMap["region"] as String
                            key = hashMap["key"] as String
                        }
                        Logger.d(TAG, "LuaCallMethod transAzureConfig region:${transAzureConfig.region}")
                        return transAzureConfig
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, e)
        } catch (e: Error) {
            // Errors are caught here as well as Exceptions, so a failure while reading the config
            // gives null too.
            Logger.e(TAG, e)
        }
        return null
    }

    fun obtainBCP47Data(context: LuaContext): Map<String, String>? {
        val result = executeMethod(context, "google_iso6391_to_azure_bcp47_mapping")
        Logger.d(TAG, "obtainBCP47Data() bcp47:$result")
        val mapping = result?.toMap()
        Logger.d(TAG, "obtainBCP47Data() toHashMap:$mapping")
        // Returns null when executeMethod yields null.
        return mapping as? Map<String, String>
    }

    /**
     * check the result code 0:successful
     */
    private fun isSuccess(result: LuaValue?, translateResponse: TranslateResponse): Boolean {
        // The code is written into the response only when it is numeric. {code=0} sets 0 and
        // returns true; a non-table reply or a missing code returns false and leaves the
        // response's code as it was.
        var code = -1
        if (result?.valueType() == LuaValueType.Map) {
            val map = result.toMap()
            if (map["code"] is Double) {
                code = (map["code"] as Double).toInt()
                translateResponse.code = code
                return code == 0
            }
        }
        return false
    }

    @Throws(IOException::class)
    private suspend fun downloadFileFromTTS(
        url: String,
        header: Map<*, *>,
        response: TranslateResponse,
        fileName: String,
        pathName: String
    ): TranslateResponse = suspendCancellableCoroutine { continuation ->
        val path = cachePath
        // The whole block runs at once in the calling coroutine, including the blocking fetch.
        // Every branch resumes the continuation exactly once, and only while it is active.
        if (!path.isNullOrEmpty()) {
            // Downloads go to cachePath/fileName, not to pathName. For whole texts, fileName and
            // pathname both come from TransUtil with the same inputs.
            val file = File(path, fileName)

            // Every header key and value is cast to String. A non-string entry throws out of the
            // block, and executeTTS records it as the error message.
            val headers = mutableMapOf<String, String>().apply {
                header.forEach { (key, value) ->
                    put(key as String, value as String)
                }
            }

            // The request runs with a 10000 ms timeout, passed as TIMEOUT.
            val fetchResponse = LuaFetcher.get(url, headers, false, TIMEOUT)
            if (fetchResponse?.isSuccessful == true) {
                fetchResponse.body?.bytes()?.let { bytes ->
                    try {
                        // The response fields and last cache path are set while the stream is
                        // still open, after the bytes are written.
                        FileOutputStream(file).use { stream ->
                            stream.write(bytes)
                            response.url = file.absolutePath
                            response.fileMD5 = MD5.md5File(file)
                            response.file = file
                            response.isCached = false
                            setCacheAbsolutePath(response.url)
                            Logger.i(TAG, "path:" + file.absolutePath + ",isActive:" + continuation.isActive) // 打印文件完整路径
                            if (continuation.isActive) {
                                continuation.resume(response)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.e(TAG, e)
                        response.errorMessage = e.message
                        // A write failure still resumes with the response, now carrying the
                        // exception's message.
                        if (continuation.isActive) continuation.resume(response)
                    }
                } ?: let {
                    // A successful status with no body is reported as missing data.
                    response.errorMessage = "failure data is null"
                    if (continuation.isActive) {
                        Logger.d(TAG, "isActive:" + continuation.isActive)
                        continuation.resume(response)
                    }
                }
            } else {
                // A null fetch result is reported as code -1, so the message reads "failure code
                // -1".
                response.errorMessage = "failure code ${fetchResponse?.code ?: -1}"
                fetchResponse?.close()
                if (continuation.isActive) {
                    Logger.d(TAG, "isActive:" + continuation.isActive)
                    continuation.resume(response)
                }
            }
        } else {
            response.errorMessage = "error cache path is empty"
            if (continuation.isActive) continuation.resume(response)
        }
    }

    /**
     * Read by every failure branch in the do* methods and executeTTS. Each branch that sees it set
     * then clears it through set429Code(false).
     */
    private val is429CodeValue: Boolean
        get() {
            return is429Code
        }

    /**
     * Public entry point for raising the rate-limit flag. The next failed Lua result that reads it
     * reports ERROR_429_MESSAGE.
     */
    fun set429Code(is429Code: Boolean) {
        this.is429Code = is429Code
    }

    /**
     * Volatile, because the flag may be set on one thread and read on another.
     */
    @Volatile
    private var is429Code = false

    fun getLuaVersion(context: LuaContext): String {
        val version = executeMethod(context, "get_version")
        Logger.d(TAG, "getLuaVersion() version:$version")
        // A failed call yields null from executeMethod, which becomes "" here.
        return version?.toString() ?: ""
    }

    /**
     * doDetectLanguage the Lua method
     * @param context Lua context
     * @param text text for language detection
     * @param scene detect language scene
     * @return detected language code
     */
    fun doDetectLanguage(context: LuaContext, text: String, scene: String): String {
        Logger.i(TAG, "doDetectLanguage() text = $text scene = $scene")
        
        // 生成缓存key: 文本MD5 + 场景标识
        val key = MD5.md5(text) + "_" + scene
        // The scene "chat" gives a key ending in "_chat", so one text is cached once per scene.
        Logger.i(TAG, "doDetectLanguage() key = $key")
        
        // 尝试从缓存获取
        val cachedLang = TransUtil.obtainLanguageCache(key, mKvCacheModel)
        Logger.i(TAG, "doDetectLanguage() cache = $cachedLang")
        // An empty cached value is treated as a miss, and Lua is asked again.
        if (!cachedLang.isNullOrEmpty()) {
            return cachedLang
        }
        
        // 调用Lua方法进行语言检测
        val result = executeMethod(context, "do_detect_lang", text, mapOf("scene" to scene))
        Logger.i(TAG, "doDetectLanguage() result = $result")
        
        // This response is created only so isSuccess has somewhere to write the code; it is not
        // returned.
        val response = TranslateResponse()
        val hasSuccess = isSuccess(result, response)
        if (hasSuccess) {
            // The detected language is read from the lang field of the reply table.
            val lang = result?.toMap()?.get("lang") as String
            if (isNeedCache) {
                TransUtil.storageLanguageToCache(key, lang, mKvCacheModel)
            }
            return lang
        } else {
            // Every failed detection returns "", and nothing is cached for it.
            return ""
        }
    }
    
    /**
     * obtainDelimiter the Lua method
     * @param context Lua context
     * @return delimiter string
     */
    fun obtainDelimiter(context: LuaContext): String {
        // The LuaValue's text form is returned as the delimiter.
        val result = executeMethod(context, "get_delimiter")
        Logger.d(TAG, "obtainDelimiter() result = $result")
        // An empty string stands for no delimiter from Lua, as in getLuaVersion.
        return result?.toString() ?: ""
    }
}
