/*
 * Turns text into speech audio through the speech SDK, caching the WAV file on disk and the
 * per-word timing map in an optional key-value store. doTextToSpeech drives the work: it returns a
 * cached file when one exists, otherwise initAzure builds a fresh config and synthesizer, the text
 * is wrapped in SSML built from a voice style, and WordEventListener fills the shared wordMap
 * while synthesis runs. The audio is saved, the map is copied into the response and stored, and
 * close releases the SDK objects. The singleton state (wordMap, prefixLen, ssmlText, synthesizer)
 * is reused across calls, so each request resets it first.
 */
package com.draretra.lib.lua.azure

import android.app.Application
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.MD5
import com.draretra.lib.lua.utils.TransUtil
import com.microsoft.cognitiveservices.speech.AudioDataStream
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisWordBoundaryEventArgs
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.util.EventHandler
import java.io.File
import java.util.regex.Pattern

object AzureHandler {

    private const val TAG = "LuaBridge-"
    /**
     * Placeholders are filled in order: xml:lang, voice name, express-as style, prosody rate,
     * prosody pitch and the already escaped text.
     */
    private val ssmlTemplate = "<speak xmlns='http://www.w3.org/2001/10/synthesis' " +
            "xmlns:mstts='http://www.w3.org/2001/mstts' " +
            "xmlns:emo='http://www.w3.org/2009/10/emotionml' " +
            "version='1.0' xml:lang='%s'>" +
            "<voice name='%s'>" +
            "<mstts:express-as style='%s'>" +
            "<prosody rate='%s' pitch='%s'>" +
            "%s</prosody></mstts:express-as></voice></speak>"

    /**
     * Directory for WAV files; it starts as an azure subfolder of the SDK cache dir, created if
     * missing, and init replaces it when TransUtil returns a path.
     */
    var cachePath: String? = null
    /**
     * True only when init received a KV store; it gates writing word maps to that store.
     */
    private var isNeedCache = false
    private var mKvCacheModel: KVCacheModel? = null

    /**
     * Path of the last audio served, fresh or cached; volatile so a read from another thread sees
     * the latest write.
     */
    @Volatile
    private var cacheFile: String? = null

    private var mSpeechConfig: SpeechConfig? = null
    private var mSynthesizer: SpeechSynthesizer? = null
    private var wordEventListener: WordEventListener? = null
    /**
     * Count of SSML characters before the spoken text, subtracted from boundary offsets; 0 when
     * plain text is spoken.
     */
    private var prefixLen = 0
    // The XML-escaped text inside the SSML (null for plain text); boundary offsets count its characters.
    private var ssmlText: String? = null

    init {
        val cacheDir = EngineSDK.obtainCacheDir()
        cachePath = cacheDir?.absolutePath?.let {
            val cacheFile = File("$it/azure")
            if (!cacheFile.exists()) {
                cacheFile.mkdirs()
            }
            cacheFile.absolutePath
        }
    }

    /**
     * Sets cachePath and the KV store used by later requests, and returns the object for chaining.
     */
    @Synchronized
    fun init(app: Application, kvCacheModel: KVCacheModel?): AzureHandler {
        initCacheFile(app, "azure")
        isNeedCache = kvCacheModel != null
        this.mKvCacheModel = kvCacheModel
        return this
    }

    /**
     * Builds a new config from a token fetched per call and a new synthesizer. It returns false
     * when no token comes back or the SDK throws; catching Error as well as Exception keeps SDK
     * errors from escaping. joinFilePath is only logged.
     */
    private fun initAzure(target: String, joinFilePath: String, vName: String? = null): Boolean {
        Logger.d(TAG, "initAzure() joinFilePath:$joinFilePath")
        try {
            val stsKey = EngineConfigHelper.requestSTSKey("default", "azure", "access_token")
            stsKey ?: return false
            // 设置语音服务的凭据
            mSpeechConfig = SpeechConfig.fromAuthorizationToken(stsKey.token, stsKey.region)
            if (!vName.isNullOrBlank())
                mSpeechConfig?.setSpeechSynthesisVoiceName(vName)
            // set azure lang code
            if ("auto" == target) {
                Logger.d(TAG, "initAzure() auto")
                mSynthesizer = SpeechSynthesizer(
                    mSpeechConfig,
                    AutoDetectSourceLanguageConfig.fromOpenRange(),
                    null
                )
            } else {
                val lang = TransUtil.convertBCPLanguage(target)
                mSpeechConfig?.setSpeechSynthesisLanguage(lang)
                Logger.d(TAG, "initAzure() target:$lang")
                mSynthesizer = SpeechSynthesizer(mSpeechConfig, null)
            }
            // close() nulls the listener, so after each synthesis a new one is made here and
            // attached to the new synthesizer.
            if (wordEventListener == null)
                wordEventListener = WordEventListener()
            mSynthesizer?.WordBoundary?.addEventListener(wordEventListener)
            return true
        } catch (e: Exception) {
            Logger.e(TAG, e)
            return false
        }
        catch (error:Error){
            Logger.e(TAG, error)
            return false
        }
    }

    private fun initCacheFile(app: Application, cacheAudioName: String) {
        val cacheFileAbsPath = TransUtil.initCacheFile(app, cacheAudioName)
        cacheFileAbsPath?.let {
            Logger.d(TAG, "initCacheFile:$it")
            cachePath = it
        }
    }

    /**
     * @return Key为delay,value为词边界信息的Map
     * */
    fun getWordBoundaryCacheMap(text: String, target: String): Map<Long, TransWordBoundary>? {
        // Same key that doTextToSpeech builds when vName is null, so maps stored there are found
        // here.
        val joinCacheMapKey = "${text.hashCode()}_${target}_azure"
        // cache file path
        val joinFilePath = TransUtil.joinFilePath(text, target, cachePath, false, null)
        val cacheFile = File(joinFilePath)
        // A stored map is only used while its audio file still exists; otherwise synthesis runs
        // with mustIncludeWordMap so the map is rebuilt.
        if (cacheFile.exists()) {// if has cache
            val cacheWord = TransUtil.obtainTransCacheMap(joinCacheMapKey, mKvCacheModel)
            if (cacheWord != null) {
                return cacheWord
            }
        }
        return doTextToSpeech(text, target, null, 0.0, true).wordBoundary
    }

    fun doTextToSpeech(
        text: String, target: String, vName: String? = null, speakRate: Double = 0.0, mustIncludeWordMap: Boolean = false
    ): TranslateResponse {
        // Example: vName null gives "<hash>_en_azure", vName "V" gives "<hash>_en_V_azure", so
        // each voice gets its own map entry.
        val joinCacheMapKey = "${text.hashCode()}_${target}${if (vName.isNullOrEmpty()) "" else "_$vName"}_azure"
        Logger.d(TAG, "doTextToSpeech() key:$joinCacheMapKey")
        // The listener writes into the shared wordMap, so timings left from a previous request
        // must be removed before this one starts.
        if (wordMap.isNotEmpty()) {
            Logger.d(TAG, "clear map ...")
            prefixLen = 0
            wordMap.clear()
        }
        val transResponse = TranslateResponse()
        transResponse.engine = "azure"
        transResponse.type = 1
        // cache file path
        val joinFilePath = TransUtil.joinFilePath(text, target, cachePath, false, vName)
        Logger.d(TAG, "joinFilePath：$joinFilePath")
        val cacheFile = File(joinFilePath)
        // A cached file is returned unless the caller needs a word map and none is stored; then it
        // falls through and synthesizes to the same path again.
        if (cacheFile.exists()) {// if has cache
            Logger.d(TAG, "read cache ..")
            if (buildCacheResponse(transResponse, cacheFile, joinCacheMapKey, mustIncludeWordMap)) {
                return transResponse
            }
        }
        if (!initAzure(target, joinFilePath, vName)) {
            transResponse.errorMessage = "init azure failed key is null || region is null"
            close()
            return transResponse
        }
        // set voice style
        val azureLang = TransUtil.convertBCPLanguage(target)
        val voiceStyle = if (vName?.isNotEmpty() == true) TransUtil.obtainVoiceStyleByVoice(vName)
        else TransUtil.obtainVoiceStyle(azureLang)
        Logger.d(TAG, "obtainVoiceStyle = $voiceStyle")
        //remove html tag
        val pattern = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE)
        val originText = pattern.matcher(text).replaceAll("")
        // An explicit speakRate above 0 wins, then the style's speed, then 1.0; EN with speakRate
        // 0 gives 0.9.
        val rate = if (speakRate > 0) speakRate else voiceStyle?.speakSpeed ?: 1.0
        val azureVoice = if (vName == null) voiceStyle?.voice else vName
        val result = if (voiceStyle != null) {
            // set voice style; the text is XML-escaped so that "&" or "<" in it keep the SSML valid
            val escapedText = originText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // Rate and pitch become percentage offsets from 1.0: EN rate 0.9 gives about -10%, and
            // pitch 1.08 gives about +4% because pitch uses half the scale; the raw Double is
            // printed, so trailing float digits may appear.
            val source = String.format(
                ssmlTemplate, voiceStyle.country, azureVoice, voiceStyle.style,
                "${(100 * (rate - 1.0))}%", "${(50 * (voiceStyle.pitch - 1.0))}%", escapedText
            )
            // Boundary text offsets count characters of the whole SSML string; prefixLen is
            // subtracted in the listener, and each entity counted as its one character, so
            // offsets point into originText.
            prefixLen = TransUtil.resolveSsmString(source, escapedText)
            ssmlText = escapedText
            Logger.d(TAG, "obtainVoiceStyle format = $source")
            mSynthesizer?.SpeakSsml(source)
        } else {
            // Plain text has no prefix or entities, so the listener keeps the raw offsets.
            prefixLen = 0
            ssmlText = null
            mSynthesizer?.SpeakText(originText) //don't set ssml fixed key when azure voice sytle is null
        }
        Logger.d(TAG, "result:$result")
        // Only a completed synthesis is saved; a cancel records the SDK's details, and any other
        // reason returns a response with neither url nor error.
        if (result != null && result.reason == ResultReason.SynthesizingAudioCompleted) {
            val audioData = result.audioData
            if (audioData.isEmpty()) {
                Logger.d(TAG, "file not found ...")
                transResponse.errorMessage = "error file not found"
                close()
                return transResponse
            }
            try {
                val fromResult = AudioDataStream.fromResult(result)
                Logger.d(TAG, "save to file ... fromResult.status:${fromResult.status}")
                // A failed save goes to the catch below, so no url of a missing file is returned.
                try {
                    fromResult.saveToWavFile(joinFilePath)
                } finally {
                    fromResult.close()
                }
                transResponse.url = joinFilePath
                transResponse.isCached = false
                // cacheFile is the File built from joinFilePath, so the hash is taken from the
                // freshly saved audio.
                transResponse.fileMD5 = MD5.md5File(cacheFile)
                transResponse.file = cacheFile
                transResponse.targetLang = target
                setCacheAbsolutePath(joinFilePath)
                Logger.d(TAG, "url:$transResponse")
                //保存结果词边界时间Map
                if (wordMap.isNotEmpty()) {
                    Logger.d(TAG, "SynthesisCompleted >>> wordMap:$wordMap")
                    // Copied so that clearing wordMap on the next request does not empty the
                    // returned map.
                    transResponse.wordBoundary = LinkedHashMap(wordMap)
                    if (isNeedCache) {
                        TransUtil.storageMapToCache(joinCacheMapKey, wordMap, mKvCacheModel)
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, e)
                transResponse.errorMessage = e.message
            }
        } else if (result != null && result.reason == ResultReason.Canceled) {
            val cancellation = SpeechSynthesisCancellationDetails.fromResult(result)
            val errorMessage = cancellation.toString()
            transResponse.errorMessage = errorMessage
            Logger.e(TAG, "azure SynthesisCanceled error... cancellationDetails = $errorMessage")
        }
        // Releases the result, synthesizer and config after every synthesis; initAzure builds
        // fresh ones on the next request.
        result?.close()
        close()
        return transResponse
    }

    /**
     * Fills the response from the existing file and returns false only when a word map is required
     * and the store has none, leaving the caller to synthesize.
     */
    private fun buildCacheResponse(
        transResponse: TranslateResponse, cacheFile: File, joinCacheMapKey: String, mustIncludeWordMap: Boolean
    ): Boolean {
        transResponse.url = cacheFile.absolutePath
        transResponse.fileMD5 = MD5.md5File(cacheFile)
        transResponse.file = cacheFile
        transResponse.isCached = true
        val cacheSaved = TransUtil.obtainTransCacheMap(joinCacheMapKey, mKvCacheModel)
        if (mustIncludeWordMap && cacheSaved == null) {
            //if need wordBoundary but cache is null, execute the line down to get wordBoundary ...
            return false
        }
        Logger.d(TAG, "doTextToSpeech() obtainTransCacheMap:$cacheSaved")
        transResponse.wordBoundary = cacheSaved
        setCacheAbsolutePath(cacheFile.absolutePath)
        Logger.d(TAG, "doTextToSpeech() transResponse:$transResponse")
        return true
    }

    fun obtainCacheAbsolutePath(): String? = cacheFile
    fun setCacheAbsolutePath(absolutePath: String?) {
        this.cacheFile = absolutePath
    }

    /**
     * Asks the SDK to stop the current synthesis without waiting for it to end.
     */
    fun stopSynthesizing(){
        mSynthesizer?.StopSpeakingAsync()
    }


    /**
     * Each SDK object is closed in its own try, so a failure closing the synthesizer still lets
     * the config close; it does nothing when neither exists.
     */
    fun close() {
        if (mSynthesizer != null) {
            try {
                stopSynthesizing()
                if (wordEventListener != null) {
                    mSynthesizer?.WordBoundary?.removeEventListener(wordEventListener)
                    wordEventListener = null
                }
                mSynthesizer!!.close()
                mSynthesizer = null
            } catch (e: Exception) {
                Logger.e(TAG, e)
            }
        }
        if (mSpeechConfig != null) {
            try {
                mSpeechConfig!!.close()
                mSpeechConfig = null
            } catch (e: Exception) {
                Logger.e(TAG, e)
            }
        }
    }

    /**
     * Keys are audio offsets in whole milliseconds, truncated; iteration follows the order the
     * events arrived in.
     */
    private val wordMap = LinkedHashMap<Long, TransWordBoundary>()
    /**
     * Called by the SDK for each word during synthesis; it turns SSML offsets into offsets within
     * originText and SDK ticks into milliseconds.
     */
    class WordEventListener : EventHandler<SpeechSynthesisWordBoundaryEventArgs?> {
        override fun onEvent(o: Any, e: SpeechSynthesisWordBoundaryEventArgs?) {
            if (e==null)return
            // A negative result means the offset did not reach past the prefix, so the offset is
            // kept as given.
            val textOffset = if ((e.textOffset - prefixLen) < 0) e.textOffset else e.textOffset - prefixLen
            // In SSML an entity counts as the one character of originText it stands for.
            fun inText(offset: Long) = ssmlText?.take(offset.toInt())?.replace("&lt;", "<")?.replace("&gt;", ">")
                ?.replace("&amp;", "&")?.length?.toLong() ?: offset
            Logger.d(TAG, "WordBoundary text offset:${textOffset} ")
            Logger.d(TAG, "WordBoundary wordLength:${e.wordLength} ")
            Logger.d(TAG, "WordBoundary audio offset:${(e.audioOffset + 5000) / 10000} ")
            val transWordBoundary = TransWordBoundary()
            // Example: escapedText "a &amp; b" with offset 8 after the prefix; inText(8) unescapes
            // "a &amp; " to "a & " and gives 4, and for "b" with length 1 the word length is
            // inText(9) - inText(8) = 5 - 4 = 1.
            transWordBoundary.textOffset = inText(textOffset)
            transWordBoundary.wordLength = inText(textOffset + e.wordLength) - inText(textOffset)
            // Audio offsets are in 100-nanosecond ticks; adding 5000 rounds to the nearest
            // millisecond, so 12,345,678 ticks gives 1235 here but the key below truncates to
            // 1234.
            transWordBoundary.audioOffset = (e.audioOffset + 5000) / 10000
            wordMap[e.audioOffset / 10000] = transWordBoundary
        }
    }
}
