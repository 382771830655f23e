/*
 * Routes translation, text-to-speech, speech-to-text, transliteration, language detection and
 * cache upkeep either to a Lua script context from LuaBridge or to the Azure helpers, and keeps
 * the shared configuration, Application and key-value cache in static fields. initialization must
 * run first: it stores the config and Application, may create the cache, starts LuaBridge with the
 * script and starts AzureHandler only for an "azure" text_to_speech setting. Lua-backed calls
 * check that state and return null, an empty string or nothing when it is missing. The Azure
 * speech-to-text calls skip those checks and go straight to their managers.
 */
package com.draretra.lib.lua

import android.annotation.SuppressLint
import android.app.Application

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.base.util.FileUtils
import com.draretra.lib.lua.azure.AzureHandler
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.MSSTTManager
import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssessV3
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManager
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManagerWithStream
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTEngine
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.LuaModule
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.StsData
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import org.json.JSONObject

/**
 * The object keeps an Application in a static field for the life of the process, so the
 * StaticFieldLeak lint warning is suppressed here.
 */
@SuppressLint("StaticFieldLeak")
object TranslateControl {
    //----------------------------TTS: text to speech START--------------------------------//
    /**
     * 记录当前翻译配置
     * **/
    var transTarget: TransTargetTranslate? = null

    /**
     * 记录缓存策略
     * **/
    var kvCacheModel: KVCacheModel? = null


    /**
     * 记录全局上下文
     * **/
    var app: Application? = null

    /**
     * 初始化相关工具类
     * @param transTarget 翻译配置类 包含翻译引擎地址 lua地址
     * @param scriptContent 脚本内容
     * @param app 全局上下文
     * @param isNeedCache 是否需要注册mmkv缓存
     * */
    fun initialization(
        transTarget: TransTargetTranslate?,
        scriptContent: String,
        app: Application,
        transParamConfig: JSONObject?,
        isNeedCache:Boolean,
        globalErrorListener: LuaGlobalErrorListener?
    ) {
        // Both fields are set before the bridge starts, and every later entry point reads them;
        // while app is null most calls return early.
        this.transTarget = transTarget
        this.app = app
        Logger.i(TAG, "initialization transTarget:$transTarget app:$app isNeedCache:$isNeedCache")
        // With isNeedCache false, kvCacheModel keeps whatever value it already had: null on the
        // first call, or a cache made by an earlier call.
        if(isNeedCache){
            kvCacheModel = KVCacheModel("cache_key")
        }
        // The same possibly-null cache instance goes to LuaBridge here and to AzureHandler below.
        LuaBridge.getInstance(app = app).init(transParamConfig, scriptContent, kvCacheModel, globalErrorListener)
        // Only the "azure" value has a branch; any other value, including null, leaves
        // AzureHandler uninitialized by this call.
        when (transTarget?.text_to_speech) {
            "azure" -> {
                Logger.d(TAG," only text_to_speech is azure init Azure ")
                initAzure(app, kvCacheModel)
            }
        }
    }

    /**
     * Azure相关数据初始化
     * 1.Microsoft SDK 所需的基础参数
     */
    private fun initAzure(app: Application,kvCacheModel: KVCacheModel?) {
        Logger.i(TAG, "initAzure")
        AzureHandler.init(app, kvCacheModel)
    }

    /**
     * @return 获取Azure相关生成的临时文件地址
     * */
    fun obtainCacheAbsolutePath(): String? {
        return AzureHandler.obtainCacheAbsolutePath()
    }

    /**
     * @param listenerLuaReport 注册Lua数据上报接口
     * */
    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        // Before initialization the listener is dropped with only a log line, so callers must
        // register after initialization.
        if(!hasContext()){
            Logger.i(TAG, "registerReportHttpModule() context is null")
            return
        }
        // The !! relies on the hasContext check above.
        LuaBridge.getInstance(this.app!!).registerReportHttpModule(listenerLuaReport)
    }

    /**
     * @param dataReportListener 注册Lua自定义上报接口
     * */
    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        if(!hasContext()){
            Logger.i(TAG, "registerDataReportModule() context is null")
            return
        }
        LuaBridge.getInstance(this.app!!).registerDataReportModule(dataReportListener)
    }

    /**
     * @param clazz Lua与安卓交互
     * 例如 LuaBridge.getInstance().registerModule("report", MobileEventLuaBridge())
     * 其中MobileEventLuaBridge为自定义类需继承 LuaMethodHandler 接口并实现方法
     * */
    fun registerModule(module:String,clazz: LuaMethodHandler) {
        if(!hasContext()){
            Logger.i(TAG, "registerModule() context is null")
            return
        }
        LuaBridge.getInstance(this.app!!).registerModule(module, clazz)
    }

    /**
     * @param text 目标翻译文本
     * @param source 源语言
     * @param pTarget 目标语言
     * @param trans_ts 本次请求唯一标识
     * 返回的 TranslateResponse 中translate_ts 为当前目标语言返回的唯一标识
     * */
    fun doTranslate(text: String, source: String, pTarget: String, trans_ts:Long, needTryTransliteration :Boolean = false): TranslateResponse? {
        // The guards run in order: Application, then config, then a non-empty translate engine.
        // Each failure returns null, so callers cannot tell which one failed.
        if (app == null) {
            return (null).also { Logger.w(TAG, "doTranslate() app is null") }
        }
        if (transTarget == null) {
            return (null).also { Logger.w(TAG, "doTranslate() LUA_GOOGLE:${transTarget?.translate}") }
        }
        if (transTarget?.translate.isNullOrEmpty()) {
            return (null).also { Logger.w(TAG, " () LUA_GOOGLE:${transTarget?.translate}") }
        }
        Logger.i(TAG, "doTranslate() LUA_GOOGLE:${transTarget?.translate}")
        // trans_ts and needTryTransliteration go to the Lua call unchanged, and the
        // TranslateResponse comes straight back from it.
        return LuaCallMethod.doTranslate(
            LuaBridge.getInstance(this.app!!).obtainLuaContext(),
            text, source, pTarget, trans_ts, needTryTransliteration
        )
    }

    /**
     * @param text 转换文本
     * @param target 目标语言
     * @param participle 处理许多语言的tts合成效果欠佳
     * @param voiceName 指定tts回音
     * @param rate 指定tts回音的语速
     * @param engine 指定tts引擎
     *
     * 注意: 当前配置项为azure会选择MicroSoft SDK请求
     * */
    suspend fun doTextToSpeech(
        text: String,
        target: String,
        participle: Boolean,
        voiceName: String? = null,
        rate: Double = 0.0,
        engine: String? = ""
    ): TranslateResponse? {
        Logger.i(TAG, "doTextToSpeech text_to_speech:${transTarget?.text_to_speech}")
        if (app == null) return null
        if (transTarget == null) return null
        // A non-empty configured text_to_speech is required even when the engine argument asks for
        // Azure; for example, config "" with engine "azure" returns null.
        if (transTarget?.text_to_speech.isNullOrEmpty()) {
            Logger.w(TAG, "doTextToSpeech() AZURE")
            return null
        }

        // Either source can select Azure. Config "google" with engine "azure" goes to Azure, and
        // config "azure" with engine "" also goes to Azure. participle is used only on the Lua
        // branch.
        if (engine == "azure" || transTarget?.text_to_speech == "azure") {
            Logger.i(TAG, "doTextToSpeech() AZURE")
            return AzureHandler.doTextToSpeech(text, target, voiceName, rate)
        } else{
            Logger.i(TAG, "doTextToSpeech() for lua ${transTarget?.text_to_speech}")
            return LuaCallMethod.doTextToSpeech(
                LuaBridge.getInstance(this.app!!).obtainLuaContext(),
                text, target, participle, voiceName, rate
            )
        }
    }

    //----------------------------STT: speech to text START--------------------------------//

    /**
     * 1.Azure 语音停止自动监听
     */
    fun stopStt4Live() {
        // Stops the MicroSoftSttManager singleton, which is the same instance used by the
        // ByteArray translate4Live, getSttEngine, hasToken and refreshToken.
        MicroSoftSttManager.getInstance().stop()
    }

    /**
     * 语音转文字
     * @param  audioContent：音频内容
     * @param  language:语言
     * @param  duration ：时长
     * 返回 TranslateResponse 结构体
     */
    fun doSpeechToText(
        audioContent: String,
        language: String,
        duration: Int,
    ): TranslateResponse? {
        Logger.d(TAG, "doSpeechToText  speech_to_text:${transTarget?.speech_to_text}")
        // The config check comes before the Application check, and both return null without
        // telling the cases apart.
        if (transTarget?.speech_to_text.isNullOrEmpty()) {
            return null
        }
        if (app == null){
            return null
        }
        Logger.i(TAG, "doTransliterate() engine:${transTarget?.speech_to_text}")
        return LuaCallMethod.doSpeechToText(
            LuaBridge.getInstance(this.app!!).obtainLuaContext(),
            audioContent,
            language,
            duration
        )
    }

    /**
     * 1.Azure 语音自动grading
     * 语音识别与发音评分
     * @param  content：参考文本
     * @param  language:语言
     * @param  stream：音频输入流
     * @param  callback：结果回调
     */
    fun assessBeta(
        content: String,
        language: String,
        stream: FileInputStream,
        callback: STTCallBack
    ) {
        // A new assessment object is created on each call instead of a shared singleton, and no
        // initialization state is checked.
        MicroSoft4PronAssessV3().startPron(content, language, stream, callback)
    }
	
    /**
     * 2.Azure 语音流识别
     * @param  language:语言
     * @param  inputStream：输入流
     * @param  callback：结果回调
     */
    fun translate4Live(language: String?, inputStream: InputStream, callback: STTCallBack) {
        // The compiler picks this overload for an InputStream argument; it uses the streaming
        // manager, not the MicroSoftSttManager singleton used by the ByteArray overload.
        Logger.i(TAG, "translate4Live language:$language")
        MicroSoftSttManagerWithStream.getInstance()
            .translate(language, inputStream, callback)
    }

    /**
     * 3.Azure 语音监听状态sdk
     * @param  language:语言
     * @param  data：本地音频
     * @param  callback：结果回调
     */
    fun translate4Live(language: String?, data: ByteArray, callback: STTCallBack) {
        // The ByteArray overload feeds the in-memory audio to the shared MicroSoftSttManager,
        // whose token state hasToken and refreshToken read and change.
        MicroSoftSttManager.getInstance().translate(language, data, callback)
    }

    /**
     * 4.Azure 获取sttEngine对象
     */
    fun getSttEngine(): STTEngine {
        return MicroSoftSttManager.getInstance()
    }

    /**
     * 5.Azure 是否token有效
     */
    fun hasToken(): Boolean {
        return MicroSoftSttManager.getInstance().hasToken()
    }

    /**
     * 6.Azure 刷新token
     */
    fun refreshToken(token: String, region: String) {
        // Replaces the token and region on the shared manager, so the later translate4Live calls
        // that use it pick up the new values.
        MicroSoftSttManager.getInstance().refreshToken(token, region)
    }

    /**
     * 7.Azure 麦克风语音识别
     */
    @Throws(IOException::class)
    fun translate4LiveWithMicrophone(
        language: String?,
        type: DATA_TYPE,
        callback: STTCallBack,
    ) {
        // The third argument is always null here, and any IOException from MSSTTManager reaches
        // the caller.
        MSSTTManager.translate(language, type, null, callback)
    }


    //----------------------------EXTRA START--------------------------------//

    /**
     * 2.Azure WordBoundary cache map
     * 获取定制handler所需结构Map缓存
     */
    fun getWordBoundaryCacheMap(text :String,target :String): Map<Long, TransWordBoundary>? {
        // The map is keyed by Long and comes from AzureHandler for the same text and target pair.
        return AzureHandler.getWordBoundaryCacheMap(text,target)
    }


    /**
     * 2.转写
     * @param text 目标文本
     * @param target 目标语言
     */
    fun doTransliterate(text: String, target: String): TranslateResponse? {
        if (app == null) return null
        // A null transTarget also ends here, because the safe call yields null and isNullOrEmpty
        // treats null as empty.
        if (transTarget?.transliterate.isNullOrEmpty()) return null
        Logger.i(TAG, "doTransliterate() engine:${transTarget?.transliterate}")
        return LuaCallMethod.doTransliterate(
            LuaBridge.getInstance(this.app!!).obtainLuaContext(),
            text, target
        )
    }

    /*******
     * Azure STS
     * **/

    /**
     * 3.切换本地 返回引擎Azure的sts
     * @return tokenId 对象
     * **/
    fun obtainAzureEndPoint(): StsData?{
        // The three arguments are fixed, so every call asks EngineConfigHelper for the same key.
        return EngineConfigHelper.requestSTSKey("default", "azure", "access_token")
    }

    /**
     * 4.切换本地 返回引擎
     * @return 引擎所在文件夹绝对路径
     * **/
    fun obtainLuaCacheAbsolutePath():String?{
        // No Application check is done; the path comes from LuaCallMethod as it stands.
        return LuaCallMethod.obtainCacheAbsolutePath()
    }

    /**
     *
     * @param method lua方法名
     * 执行lua方法
     * **/
    fun doExecutionFunction(method: String) {
        // hasContext is false before initialization, so the call stops here with only a log line.
        if (!hasContext()) {
            Logger.i(TAG, "doExecutionScript() context is null")
            return
        }
        // The Lua method gets one argument array holding a single null. The result is only logged,
        // not returned.
        val result: LuaValue? =
            LuaBridge.getInstance(this.app!!).executeMethod(method, arrayOf<Any?>(null))
        Logger.i(TAG, "executeMethod:$result")
    }


    /**
     * @return 当前引擎请求音频所在文件夹绝对路径
     * **/
    fun obtainCurrentAudioPath(): String? {
        // The directory follows the configured text_to_speech only, not the engine argument that
        // doTextToSpeech also accepts.
        if (transTarget?.text_to_speech.isNullOrEmpty()) return null
        return if (transTarget?.text_to_speech == "azure") {
            AzureHandler.obtainCacheAbsolutePath()
        } else {
            LuaCallMethod.obtainCacheAbsolutePath()
        }
    }

    /**
     * 清理缓存
     * **/
    fun clearCache(){
        // Clears the key-value cache, if one was created, before deleting files from the Azure and
        // Lua cache directories.
        kvCacheModel?.clearAll()
        val azurePath = AzureHandler.cachePath?.takeIf { it.isNotEmpty() }
        azurePath?.let {
            // Paths that are null, empty, missing or not a directory are skipped, so clearing
            // before any audio exists does nothing.
            File(it).takeIf { file -> file.exists() && file.isDirectory }?.let { dirFile ->
                    Logger.i("LuaBridge-", "clearCache() azure path:${dirFile.absolutePath}")
                    FileUtils.deleteFilesInDir(dirFile.absolutePath)
                }
        }

        val luaPath = LuaCallMethod.cachePath?.takeIf { it.isNotEmpty() }
        luaPath?.let {
            File(it).takeIf { file -> file.exists() && file.isDirectory }?.let { dirFile ->
                Logger.i("LuaBridge-", "clearCache() lua path:${dirFile.absolutePath}")
                FileUtils.deleteFilesInDir(dirFile.absolutePath)
            }
        }
    }

    /**
     * 查询目录大小信息
     * **/
    fun obtainDirCacheSize(): Float {
        // Adds the Azure and Lua folder sizes in whatever unit FileUtils.getFolderSize reports;
        // for example 1.5 and 2.0 give 3.5.
        var folderSize = 0f
        val azurePath = AzureHandler.cachePath?.takeIf { it.isNotEmpty() }
        azurePath?.let {
            // Unlike clearCache, no existence or directory check is made here before measuring.
            folderSize += FileUtils.getFolderSize(File(it))
            Logger.i("LuaBridge-", "obtainDirCacheSize() folderSize:$folderSize")
        }

        val luaPath = LuaCallMethod.cachePath?.takeIf { it.isNotEmpty() }
        luaPath?.let {
            val luaSize = FileUtils.getFolderSize(File(it))
            folderSize += luaSize
            Logger.i("LuaBridge-", "obtainDirCacheSize() luaSize:$luaSize")
        }
        Logger.i("LuaBridge-", "obtainDirCacheSize() total:$folderSize")
        return folderSize
    }

    /**
     * 判断是否存在
     * **/
    fun hasContext(): Boolean {
        // Only the Application is checked; a null transTarget still counts as having context.
        return app != null
    }

    /**
     * 查询当前文件版本信息
     * **/
    fun getLuaVersion(): String {
        return try {
            // Before initialization app!! throws a NullPointerException, which the catch turns
            // into an empty string, as it does for any Lua failure.
            LuaCallMethod.getLuaVersion(LuaBridge.getInstance(app!!).obtainLuaContext())
        }catch (e:Exception){
            ""
        }
    }

    /**
     * 获取翻译配置引擎信息
     */
    val engineConfig: String
        get() = transTarget.toString()

    /**
     * 查询分隔符
     * **/
    fun obtainDelimiter(): String {
        // Returns an empty string before initialization; afterwards the delimiter comes from the
        // Lua script.
        if (!hasContext()) {
            Logger.i(TAG, "obtainDelimiter() context is null")
            return ""
        }
        return LuaCallMethod.obtainDelimiter(LuaBridge.getInstance(app!!).obtainLuaContext())
    }

    /**
     * 检测文本语种
     * **/
    fun doDetectLanguage(text: String, scene: String): String {
        // Returns an empty string when there is no Application; otherwise the Lua script decides
        // the language for the text and scene.
        if (!hasContext()) {
            Logger.i(TAG, "doDetectLanguage() context is null")
            return ""
        }
        return LuaCallMethod.doDetectLanguage(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            scene
        )
    }

    /**
     * 清理
     * **/
    fun release() {
        // release calls onDestroy on the bridge but does not clear app, transTarget or
        // kvCacheModel, so hasContext still returns true afterwards.
        if (!hasContext()) {
            Logger.i(TAG, "release() context is null")
            return
        }
        LuaBridge.getInstance(app!!).onDestroy()
    }

    /**
     * Sets one listener on both LuaModule and LuaCallMethod. It works without initialization and
     * separately from the listener passed to initialization.
     */
    fun registerGlobalInterface(listener: LuaGlobalErrorListener) {
        LuaModule.globalErrorListener = listener
        LuaCallMethod.mGlobalErrorListener = listener
    }

    /**
     * Used by most logs here; the cache methods log under "LuaBridge-" instead.
     */
    private const val TAG = "TranslateControl"
}
