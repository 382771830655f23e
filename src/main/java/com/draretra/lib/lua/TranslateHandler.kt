/*
 * Decrypts an engine script file once at construction and, when that works, hands its script data
 * and settings to TranslateControl. After that, every public method forwards straight to
 * TranslateControl, so the handler keeps no state of its own beyond the decoded engine info.
 * Callers create it through Builder and should check isValid before relying on the other calls,
 * because a failed decode only leaves a log entry. The report modules are injected after
 * construction through the two register methods.
 */
package com.draretra.lib.lua

import android.app.Application
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.EngineDecryptHelper
import com.draretra.lib.lua.core.EngineInfo
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.Logger
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

/**
 * 翻译管理类
 */
class TranslateHandler private constructor(
    transTarget: TransTargetTranslate?,
    scriptPath: String,
    app: Application,
    transParamConfig: JSONObject,
    isNeedCache: Boolean,
    globalErrorListener: LuaGlobalErrorListener?,
) {

    companion object {
        /**
         * Shared prefix for every log line written by this handler.
         */
        const val TAG = "LuaBridge-"
    }

    /**
     * Stays null when the script could not be read or decoded. isValid reports exactly this, so a
     * null here means TranslateControl was never initialized by this instance.
     */
    private var engineInfo: EngineInfo? = null

    /**
     * 构造函数
     */
    init {
        // The engine is decoded from a FileInputStream opened on scriptPath. Any exception, such
        // as a missing file or a decode error, is caught and logged, and engineInfo becomes null.
        // A bad script path therefore does not throw out of this step.
        Logger.i(TAG, "initialization")
        engineInfo = try {
            //开始解密
            EngineDecryptHelper.decodeEngine(FileInputStream(scriptPath))
        } catch (e: Exception) {
            Logger.e(TAG, e)
            null
        }
        // TranslateControl.initialization runs only when decoding produced an EngineInfo, and it
        // receives the decrypted scriptData rather than the file. If decoding failed, only a
        // warning is logged, and later forwarding calls reach a TranslateControl this handler
        // never set up.
        engineInfo?.let {
            LogUtils.i(TAG, "init engine info:${it.version}")
            TranslateControl.initialization(
                transTarget,
                it.scriptData,
                app,
                transParamConfig,
                isNeedCache,
                globalErrorListener,
            )
        } ?: LogUtils.w(TAG, "init error because engine load failure")
    }

    /**
     * Unpacks the builder into the primary constructor. setApp and setTransParamConfig must have
     * been called first, or the !! operators throw NullPointerException during build. transTarget
     * and globalErrorListener may stay null and are passed on as they are.
     */
    private constructor(builder: Builder) : this(
        builder.transTarget,
        builder.scriptPath.toString(),
        builder.app!!,
        builder.transParamConfig!!,
        builder.isNeedCache,
        builder.globalErrorListener,
    )

    /**
     * 判断[TranslateHandler]是否可用
     */
    fun isValid() = engineInfo != null

    /**
     * Lua调用Http接口的实现注入
     */
    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        // Pure pass-through; the listener is stored by TranslateControl, so registering again
        // through any handler affects the same receiver.
        TranslateControl.registerReportHttpModule(listenerLuaReport)
    }

    /**
     * Lua调用数据打点的实现注入
     */
    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        // Like the HTTP module, the data-report listener goes straight to TranslateControl with no
        // check of isValid.
        TranslateControl.registerDataReportModule(dataReportListener)
    }

    /**
     * 获取缓存文件目录
     */
    fun obtainCacheAbsolutePath() = TranslateControl.obtainCacheAbsolutePath()

    /**
     * 执行文本翻译接口
     *
     * @param text                  输入文本
     * @param source                如果已知输入文本的语言，请在此处传入
     * @param pTarget               需要进行翻译的目标语言
     * @param trans_ts              调用此接口时的时间戳
     * @param needTryTransliteration 是否需要尝试音译
     * @return 翻译结果
     */
    fun doTranslate(
        text: String,
        source: String,
        pTarget: String,
        trans_ts: Long,
        needTryTransliteration: Boolean = false
    ) = TranslateControl.doTranslate(text, source, pTarget, trans_ts, needTryTransliteration)

    /**
     * 执行文本发音接口
     */
    suspend fun doTextToSpeech(
        text: String,
        target: String,
        participle: Boolean,
        voiceName: String? = null,
        rate: Double = 0.0,
        engine: String = ""
    ) = TranslateControl.doTextToSpeech(text, target, participle, voiceName, rate, engine)

    /**
     * 判断是否已有token
     */
    fun hasToken() = TranslateControl.hasToken()

    /**
     * 从外部设置token
     */
    fun refreshToken(token: String, region: String) =
        TranslateControl.refreshToken(token, region)

    /**
     * 语音转文字接口
     */
    fun translate4Live(
        language: String?,
        data: ByteArray,
        callback: STTCallBack,
    ) = TranslateControl.translate4Live(language, data, callback)

    /**
     * 返回语音转文字引擎
     */
    fun getSttEngine() = TranslateControl.getSttEngine()

    /**
     * 语音转文字接口
     */
    fun translate4Live(
        language: String?,
        inputStream: InputStream,
        callback: STTCallBack,
    ) = TranslateControl.translate4Live(language, inputStream, callback)

    /**
     * 自动评测接口(beta)
     */
    fun assessBeta(
        content: String,
        language: String,
        stream: FileInputStream,
        callback: STTCallBack,
    ) = TranslateControl.assessBeta(content, language, stream, callback)

    /**
     * 麦克风语音转文字接口
     */
    @Throws(IOException::class)
    fun translate4LiveWithMicrophone(
        language: String?,
        type: DATA_TYPE,
        callback: STTCallBack,
    ) = TranslateControl.translate4LiveWithMicrophone(language, type, callback)

    /**
     * 停止语音转文字服务
     */
    fun stopStt4Live() = TranslateControl.stopStt4Live()

    /**
     * 取得当前逐字译词映射表缓存
     */
    fun getWordBoundaryCacheMap(text: String, target: String) =
        TranslateControl.getWordBoundaryCacheMap(text, target)

    /**
     * 执行多语种语音识别逻辑
     *
     * @param audioContent 语音内容
     * @param language     期望语言
     * @param duration     语音时长
     */
    fun doSpeechToText(audioContent: String, language: String, duration: Int) =
        TranslateControl.doSpeechToText(audioContent, language, duration)

    /**
     * 执行文本音译接口
     *
     * @param text   输入文本
     * @param target 目标语言
     */
    fun doTransliterate(text: String, target: String) =
        TranslateControl.doTransliterate(text, target)

    /**
     * 获取分隔符
     */
    fun obtainDelimiter() = TranslateControl.obtainDelimiter()

    /**
     * 执行语言检测接口
     */
    fun doDetectLanguage(text: String, scene: String) =
        TranslateControl.doDetectLanguage(text, scene)

    /**
     * 执行指定名称的函数
     */
    fun doExecutionFunction(method: String) = TranslateControl.doExecutionFunction(method)

    /**
     * 获取当前音频文件路径
     */
    fun obtainCurrentAudioPath() = TranslateControl.obtainCurrentAudioPath()

    /**
     * 获取集成Lua版本信息
     */
    fun getLuaVersion() = TranslateControl.getLuaVersion()

    /**
     * 获取引擎配置信息
     */
    fun getEngineConfig() = TranslateControl.engineConfig

    /**
     * 清理缓存
     */
    fun clearCache() = TranslateControl.clearCache()

    /**
     * 释放lib翻译功能
     */
    fun release() = TranslateControl.release()

    /**
     * 获取缓存目录大小
     */
    fun obtainDirCacheSize() = TranslateControl.obtainDirCacheSize()

    /**
     * Collects construction settings; every property has a private setter, so only the fluent
     * methods below can change them, and each returns the same builder for chaining. Defaults are
     * caching on, debug off, and everything else null until set.
     */
    class Builder {
        var transTarget: TransTargetTranslate? = null
            private set
        // Defaults to true, so caching is on unless setNeedCache(false) is called before build.
        var isNeedCache: Boolean = true
            private set
        var app: Application? = null
            private set
        var scriptPath: String? = null
            private set
        var transParamConfig: JSONObject? = null
            private set
        var debug: Boolean = false
            private set
        var globalErrorListener: LuaGlobalErrorListener? = null
            private set

        /**
         * 设置翻译引擎内部设定的本地调用平台
         */
        fun setTarget(transTarget: TransTargetTranslate):Builder {
            // Optional; if never set, initialization receives a null target.
            this.transTarget = transTarget
            return this
        }

        /**
         * 是否需要缓存
         */
        fun setNeedCache(isNeedCache: Boolean):Builder {
            this.isNeedCache = isNeedCache
            return this
        }

        /**
         * 设置Application
         */
        fun setApp(app: Application):Builder {
            this.app = app
            return this
        }

        /**
         * 需要自定义配置时的初始化设置
         */
        fun setTransParamConfig(transParamConfig: JSONObject):Builder {
            this.transParamConfig = transParamConfig
            return this
        }

        /**
         * 设置引擎文件路径
         */
        fun setScriptFile(path: String):Builder {
            // Stores the path only; the file is not opened until build runs the constructor.
            scriptPath = path
            return this
        }

        /**
         * 设置调试标志
         */
        fun setDebug(debug:Boolean):Builder {
            this.debug = debug
            return this
        }

        /**
         * 设置全局错误回调
         */
        fun setLuaGlobalErrorListener(globalErrorListener: LuaGlobalErrorListener):Builder {
            this.globalErrorListener = globalErrorListener
            return this
        }

        // Runs the whole setup synchronously, including reading and decrypting the script file and
        // initializing TranslateControl. Decode failures do not throw here, so check isValid on
        // the result; a missing app or config still throws.
        fun build():TranslateHandler {
            return TranslateHandler(this)
        }
    }
}
