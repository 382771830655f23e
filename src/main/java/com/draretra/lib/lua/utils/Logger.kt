package com.draretra.lib.lua.utils

import com.draretra.lib.lua.log.LogUtils

/**
 * The SDK's logging front door. Like LogUtils it ends at the logger set in EngineSDK, else at
 * DefaultLogger. ILogger has no verbose level, so v is written as debug.
 */
object Logger {
    fun v(tag: String?, msg: String?) {
        LogUtils.d(tag, msg)
    }

    fun d(tag: String?, msg: String?) {
        LogUtils.d(tag, msg)
    }

    fun i(tag: String?, msg: String?) {
        LogUtils.i(tag, msg)
    }

    fun w(tag: String?, msg: String?) {
        LogUtils.w(tag, msg)
    }

    fun e(tag: String?, msg: String?) {
        LogUtils.e(tag, msg)
    }

    fun e(tag: String?, e: Throwable) {
        LogUtils.e(tag, e.message, e)
    }

    fun e(tag: String?, msg: String?, e: Throwable) {
        LogUtils.e(tag, msg, e)
    }
}
