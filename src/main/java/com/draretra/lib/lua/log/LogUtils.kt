package com.draretra.lib.lua.log

import com.draretra.lib.lua.core.EngineSDK

/**
 * Forwards to the logger set through EngineSDK.Builder.setLogger, or to DefaultLogger (plain
 * android.util.Log) when none was set.
 */
object LogUtils {
    private val defaultLogger: ILogger = DefaultLogger()

    internal fun obtainLogger(): ILogger = EngineSDK.obtainLogger() ?: defaultLogger

    fun d(tag: String?, msg: String?) {
        obtainLogger().d(tag, msg)
    }

    fun i(tag: String?, msg: String?) {
        obtainLogger().i(tag ?: "", msg ?: "null")
    }

    fun w(tag: String?, msg: String?) {
        obtainLogger().w(tag ?: "", msg ?: "null")
    }

    fun e(tag: String?, msg: String?) {
        obtainLogger().e(tag ?: "", msg ?: "null")
    }

    fun e(tag: String?, msg: String?, e: Throwable) {
        obtainLogger().e(tag ?: "", msg, e)
    }
}
