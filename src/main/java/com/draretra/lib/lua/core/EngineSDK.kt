/*
 * Holds the SDK's process-wide settings in a singleton. initSDK copies every field from a Builder,
 * and the obtain methods hand them out. The env and app-info handlers throw when missing, so
 * config and STS code fails at once instead of running on nulls. Every other getter returns null
 * or false instead. Builder properties have private setters, so the chained set methods are the
 * only way to fill them.
 */
package com.draretra.lib.lua.core

import android.app.Application
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.log.ILogger
import java.io.File

/**
 * The SDK's global setup: backend address, host-app facts, logger and listeners. initSDK must run
 * before any config, STS or service call.
 */
object EngineSDK {
    /**
     * Source of obtainCacheDir. Stays null until initSDK, so the cache dir is null too.
     */
    private var app: Application? = null
    /**
     * Required by obtainEnvHandler, which throws while this is null.
     */
    private var envHandler: IEnvHandler? = null
    private var appInfoHandler: IAppInfoHandler? = null
    private var logger: ILogger? = null
    /**
     * Only stored and handed out here.
     */
    private var luaReportHttpListener: LuaReportHttpListener? = null
    private var serviceTrackListener: ServiceTrackListener? = null
    /**
     * false until initSDK copies the builder's value.
     */
    private var debugMode = false
    private var msSpeechLogPath: String? = null

    /**
     * Replaces every setting with the builder's, so a second call starts from a clean setup.
     */
    fun initSDK(app: Application, builder: Builder) {
        this.app = app
        // A builder setting left unset is copied as null, so it clears a value from an earlier
        // initSDK rather than keeping it.
        envHandler = builder.envHandler
        appInfoHandler = builder.appInfoHandler
        logger = builder.logger
        luaReportHttpListener = builder.luaReportHttpListener
        serviceTrackListener = builder.serviceTrackListener
        debugMode = builder.debugMode
        msSpeechLogPath = builder.msSpeechLogPath
    }

    fun obtainApplication(): Application? = app

    /**
     * Throws instead of returning null, so a call made before initSDK, or without setEnvHandler,
     * fails with this message.
     */
    fun obtainEnvHandler(): IEnvHandler =
        envHandler ?: throw IllegalStateException("EngineSDK: no env handler, call initSDK first")

    /**
     * Same rule as obtainEnvHandler, for builders that never called setAppInfoHandler.
     */
    fun obtainAppInfoHandler(): IAppInfoHandler =
        appInfoHandler ?: throw IllegalStateException("EngineSDK: no app info handler, call initSDK first")

    fun obtainLogger(): ILogger? = logger

    fun obtainLuaReportHttpListener(): LuaReportHttpListener? = luaReportHttpListener

    fun obtainServiceTrackListener(): ServiceTrackListener? = serviceTrackListener

    fun isDebugMode(): Boolean = debugMode

    fun obtainMsSpeechLogPath(): String? = msSpeechLogPath

    /**
     * The app's cache folder, under which the SDK keeps its audio ("lua", "azure") and saved
     * recordings. Null before initSDK.
     */
    fun obtainCacheDir(): File? = app?.cacheDir

    /**
     * Collects settings for initSDK. Each setter returns this same builder so calls chain, and any
     * setting never set stays null, or false for debugMode.
     */
    class Builder {
        var envHandler: IEnvHandler? = null
            private set
        var appInfoHandler: IAppInfoHandler? = null
            private set
        var logger: ILogger? = null
            private set
        var luaReportHttpListener: LuaReportHttpListener? = null
            private set
        var serviceTrackListener: ServiceTrackListener? = null
            private set
        /**
         * Default used when setDebugMode is never called.
         */
        var debugMode: Boolean = false
            private set
        var msSpeechLogPath: String? = null
            private set

        fun setEnvHandler(envHandler: IEnvHandler): Builder {
            this.envHandler = envHandler
            return this
        }

        fun setAppInfoHandler(appInfoHandler: IAppInfoHandler): Builder {
            this.appInfoHandler = appInfoHandler
            return this
        }

        fun setLogger(logger: ILogger): Builder {
            this.logger = logger
            return this
        }

        fun setLuaReportHttpListener(listener: LuaReportHttpListener): Builder {
            this.luaReportHttpListener = listener
            return this
        }

        fun setServiceTrackListener(listener: ServiceTrackListener): Builder {
            this.serviceTrackListener = listener
            return this
        }

        fun setDebugMode(debugMode: Boolean): Builder {
            this.debugMode = debugMode
            return this
        }

        /** File the Azure speech SDK writes its own log to. */
        fun setMsSpeechLogPath(path: String): Builder {
            this.msSpeechLogPath = path
            return this
        }
    }
}
